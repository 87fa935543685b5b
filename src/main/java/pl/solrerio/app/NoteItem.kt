/*
 * Holds one card parsed from the notes list; isPhoto tells photo cards apart by their kind string.
 */
package pl.solrerio.app

data class NoteItem(
    val kind: String,
    val id: Int,
    val clientId: String,
    val placeId: Int?,
    val place: String?,
    val text: String,
    val at: Long,
    val author: String,
    val mine: Boolean,
    val doc: Boolean,
    val shared: Boolean = false,
    val sharedWith: List<Pair<Int, String>> = emptyList(),
) {
    val isPhoto get() = kind == "photo"
}
