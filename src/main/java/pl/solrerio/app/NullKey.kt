package pl.solrerio.app

/** Item function that yields `null` for every item. */
internal object NullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null key.
     */
    override fun invoke(basis: Any?): Any? = null
}
