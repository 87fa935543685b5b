/*
 * Turns a per-element key function into a per-index lookup over items.
 */
package pl.solrerio.app

internal class PlanAddDialogItemsDefault2(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
