package pl.solrerio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

/** Stop w planie dnia. `partners` jest pusta, gdy stop nie jest wspólny. */
data class PlanStop(
    val id: Int,
    val placeId: Int,
    val name: String,
    val kind: String,
    val lat: Double,
    val lon: Double,
    val fixed: String?,
    val stayMin: Int,
    val purpose: String,
    val teamId: Int?,
    val visitedAt: Long?,
    val arrivedAt: Long?,
    val arrive: Long?,
    val leave: Long?,
    val waitMin: Double,
    val late: Boolean,
    val legKm: Double,
    val legMin: Double,
    val partners: List<PlanPartner>, // > 0 partnerów = stop wspólny
    val visitId: Int = 0,            // zapisana wizyta (z nagraniami); 0 = brak
    val outcome: String = "",        // ocena wizyty
    val pauseAfterMin: Double = 0.0, // przerwa po wizycie
    val source: String = "",         // skąd przystanek ("ai" = podpowiedź)
    val date: LocalDate? = null,     // dzień planu
) {
    /** Rozwinięte szczegóły wizyty na karcie. */
    var vExpanded by mutableStateOf(false)

    /**
     * Derived on every read, so it always agrees with partners; being outside the constructor, it
     * stays out of equals, copy and toString.
     */
    val shared: Boolean get() = partners.isNotEmpty()
}
