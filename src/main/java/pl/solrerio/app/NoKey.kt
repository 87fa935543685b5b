/*
 * A function object that ignores its argument and always returns null.
 */
package pl.solrerio.app

private object NoKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
