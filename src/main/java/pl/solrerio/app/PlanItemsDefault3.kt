package pl.solrerio.app

/** Typ zawartości elementu listy pod danym indeksem dla `items(list) {...}`. */
class PlanItemsDefault3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The type comes from the item at that index, not from the index itself.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
