/*
 * Looks up the item at index and returns contentType of that item.
 */
package pl.solrerio.app

internal class ItemContentTypeAtGeneric<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
