package pl.solrerio.app

/** Default content type of a picker row: none. */
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Ignores the index, so every row gets the same null content type.
     */
    override fun invoke(index: Any?): Any? = null
}
