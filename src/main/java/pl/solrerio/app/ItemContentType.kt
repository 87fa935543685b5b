/*
 * Adapts a per-item content-type lambda into a lookup by list index.
 */
package pl.solrerio.app

internal class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
