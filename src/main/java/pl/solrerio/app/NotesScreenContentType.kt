/*
 * Turns a per-item content-type function into one that takes an index into items.
 */
package pl.solrerio.app

class NotesScreenContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
