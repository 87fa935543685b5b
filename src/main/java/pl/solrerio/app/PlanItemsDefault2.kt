package pl.solrerio.app

/** Klucz elementu listy pod danym indeksem dla `items(list) {...}`. */
class PlanItemsDefault2(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Reads the list given at construction; an index outside it throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
