/*
 * Turns a list index into a key by applying the stored key function to that item.
 */
package pl.solrerio.app

private class ItemKeyLambda(private val key: (Any?) -> kotlin.Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
