/*
 * Maps a list index to a content type by applying the stored function to that item.
 */
package pl.solrerio.app

private class ItemContentTypeLambda(private val contentType: (Any?) -> kotlin.Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
