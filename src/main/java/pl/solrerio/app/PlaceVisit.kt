package pl.solrerio.app

/** Wiersz historii odwiedzin. [me] = twoja wizyta. */
data class PlaceVisit(
    val user: String,
    val me: Boolean,
    val at: Long,
    val leftAt: Long?,
    val purpose: String?,
)
