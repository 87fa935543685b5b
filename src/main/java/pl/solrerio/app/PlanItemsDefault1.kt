package pl.solrerio.app

/** Domyślny `contentType` dla `items(list) {...}` — zawsze `null`. */
object PlanItemsDefault1 : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(i: Any?): Any? = null
}
