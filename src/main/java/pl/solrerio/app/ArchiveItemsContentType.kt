/*
 * Adapts a per-item content-type lambda to an index-based lookup over items.
 */
package pl.solrerio.app

class ArchiveItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
