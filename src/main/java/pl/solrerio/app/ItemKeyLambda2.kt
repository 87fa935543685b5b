/*
 * Index-to-key adapter that behaves like ItemKeyLambda, reading the item from its list.
 */
package pl.solrerio.app

private class ItemKeyLambda2(private val key: (Any?) -> kotlin.Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
