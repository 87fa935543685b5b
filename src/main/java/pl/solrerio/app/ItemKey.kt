/*
 * Turns a per-item key lambda into a key lookup by index.
 */
package pl.solrerio.app

internal class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
