package pl.solrerio.app

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyAtNullableAny(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; otherwise the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
