package pl.solrerio.app

/** Tap on a place row: hands the place to onPick. */
internal class PlacePickClick(
    private val onPick: (DocPlace) -> Unit,
    private val place: DocPlace,
) : () -> Unit {
    /**
     * Passes the place fixed at construction, without looking it up by index.
     */
    override fun invoke() {
        onPick(place)
    }
}
