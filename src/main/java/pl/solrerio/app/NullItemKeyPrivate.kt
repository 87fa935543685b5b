/*
 * Key function that returns null for any item passed to it.
 */
package pl.solrerio.app

private object NullItemKeyPrivate : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
