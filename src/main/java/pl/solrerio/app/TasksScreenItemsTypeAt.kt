/*
 * Turns a per-marker content-type function into an index lookup over the given list.
 */
package pl.solrerio.app

internal class TasksScreenItemsTypeAt(
    private val contentType: (Marker) -> Any?,
    private val items: List<Marker>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
