package pl.solrerio.app

// Default per-item lambda for lazy list items: yields null for every item.
private object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * The item is ignored, so the result is null even for null items.
     */
    override fun invoke(item: Any?): Any? = null
}
