/*
 * A key function that returns null for every item.
 */
package pl.solrerio.app

private object ChangelogNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
