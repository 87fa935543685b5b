package pl.solrerio.app

/** Returns `null` for every item. */
internal object TripsScreenNullKey : (Any?) -> Any? {
    /**
     * Stateless and ignores its argument, so one shared instance serves every list.
     */
    override fun invoke(t: Any?): Any? = null
}
