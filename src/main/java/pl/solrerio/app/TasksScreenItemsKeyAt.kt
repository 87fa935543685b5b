/*
 * Turns a per-marker key function into an index-based one over a fixed list.
 */
package pl.solrerio.app

internal class TasksScreenItemsKeyAt(
    private val key: (Marker) -> Any,
    private val items: List<Marker>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
