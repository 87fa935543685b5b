/*
 * A key function that ignores its item and returns null for every input.
 */
package pl.solrerio.app

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
