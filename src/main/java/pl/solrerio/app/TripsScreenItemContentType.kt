package pl.solrerio.app

/** Maps an item index to the content type of the item at that index. */
internal class TripsScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException rather than returning null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
