package pl.solrerio.app

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeAtAny(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; otherwise the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
