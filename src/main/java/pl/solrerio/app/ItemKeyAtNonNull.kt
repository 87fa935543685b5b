/*
 * Returns the non-null key of the item at index in items.
 */
package pl.solrerio.app

internal class ItemKeyAtNonNull<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
