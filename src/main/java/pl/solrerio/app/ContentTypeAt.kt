/*
 * Adapts a per-item content-type function to an index lookup; an out-of-range index throws.
 */
package pl.solrerio.app

class ContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
