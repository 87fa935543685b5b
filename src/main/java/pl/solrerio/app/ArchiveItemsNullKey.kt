/*
 * Key lambda that returns null for every item it receives.
 */
package pl.solrerio.app

object ArchiveItemsNullKey : Function1<Any?, Nothing?> {
    public override fun invoke(item: Any?): Nothing? = null
}
