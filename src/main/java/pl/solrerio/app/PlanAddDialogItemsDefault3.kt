/*
 * Turns a per-element contentType function into a per-index lookup over items.
 */
package pl.solrerio.app

internal class PlanAddDialogItemsDefault3(
    val contentType: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = contentType(items[index])
}
