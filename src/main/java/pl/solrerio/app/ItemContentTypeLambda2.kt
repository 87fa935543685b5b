/*
 * Maps a list index to a content type through the stored function, like ItemContentTypeLambda.
 */
package pl.solrerio.app

private class ItemContentTypeLambda2(private val contentType: (Any?) -> kotlin.Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
