/*
 * Turns a list index into a lazy-list key by applying key to that item.
 */
package pl.solrerio.app

internal class TripsScreenItemKey(private val key: (Any?) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
