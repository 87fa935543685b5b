/*
 * A function that ignores its argument and always returns null.
 */
package pl.solrerio.app

internal object TasksScreenItemsNullKey : (Any?) -> Void? {
    override fun invoke(unused: Any?): Void? = null
}
