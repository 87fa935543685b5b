/*
 * Turns a per-item key function into one that takes an index into items.
 */
package pl.solrerio.app

class NotesScreenKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
