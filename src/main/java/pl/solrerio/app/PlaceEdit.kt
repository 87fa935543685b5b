package pl.solrerio.app

/**
 * Dane edycji miejsca.
 */
data class PlaceEdit(
    val name: String,
    val kind: String,
    val radius: Int,
    val square: Boolean = false,
    val categoryId: Int? = null,
    val color: String = "",
    val margin: Int? = null,
    val area: List<DoubleArray>? = null,
    val teamId: Int? = null,
    val share: Boolean? = null,
    val shareTo: List<Int> = emptyList(),
)
