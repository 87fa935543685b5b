package pl.solrerio.app

/**
 * Maps a list index to the key derived from that item.
 */
class ArchiveTripKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? = key.invoke(items[index])
}
