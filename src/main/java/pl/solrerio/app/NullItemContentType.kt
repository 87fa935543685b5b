/*
 * Content-type function that returns null for every item it receives.
 */
package pl.solrerio.app

private object NullItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
