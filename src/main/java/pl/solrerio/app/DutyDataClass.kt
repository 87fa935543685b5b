package pl.solrerio.app

import java.time.LocalDate

/** Dyżur — okno dat na konkretnym zespole. */
data class Duty(
    val id: Int,
    val teamId: Int,
    val team: String,
    val userId: Int,
    val user: String,
    val from: LocalDate,
    val to: LocalDate,
    val note: String,
    val mine: Boolean,       // dyżur należy do mnie
    val canEdit: Boolean,    // mogę edytować
) {
    /**
     * Both ends are inclusive, so from = to covers exactly that one day.
     */
    fun covers(d: LocalDate) = !d.isBefore(from) && !d.isAfter(to)
}
