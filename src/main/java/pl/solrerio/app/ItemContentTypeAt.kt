/*
 * Maps a list index to the content type of the place at that position in items.
 */
package pl.solrerio.app

internal class ItemContentTypeAt(
    private val contentType: (DocPlace) -> Any?,
    private val items: List<DocPlace>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
