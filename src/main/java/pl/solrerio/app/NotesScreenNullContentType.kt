/*
 * Returns null for any item, so all entries share one content type.
 */
package pl.solrerio.app

object NotesScreenNullContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
