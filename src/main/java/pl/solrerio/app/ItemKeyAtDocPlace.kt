/*
 * Maps a list index to the key of the place at that position in items.
 */
package pl.solrerio.app

internal class ItemKeyAtDocPlace(
    private val key: (DocPlace) -> Any,
    private val items: List<DocPlace>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
