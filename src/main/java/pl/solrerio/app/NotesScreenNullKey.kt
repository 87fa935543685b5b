/*
 * Maps every photo to null, serving as a nullable key function.
 */
package pl.solrerio.app

object NotesScreenNullKey : (Photo) -> Void? {
    override fun invoke(it: Photo): Void? {
        return null
    }
}
