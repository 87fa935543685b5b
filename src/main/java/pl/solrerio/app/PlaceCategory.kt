package pl.solrerio.app

/** Kategorie z własnoręcznie stworzonych miejsc (kind='place') */
data class PlaceCategory(
    val id: Int,
    val name: String,
    val color: String,
    val places: Int,
    val kind: String = "place",
    val mine: Boolean = true,
    val owner: String = "",
    val canDelete: Boolean = mine,
)
