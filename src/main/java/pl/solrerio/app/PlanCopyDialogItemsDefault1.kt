package pl.solrerio.app

/**
 * Always returns null, whatever item it receives.
 */
internal object PlanCopyDialogItemsDefault1 : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
