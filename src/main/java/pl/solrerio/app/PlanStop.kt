package pl.solrerio.app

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
) {
    /**
     * Derived on every read, so it always agrees with partners; being outside the constructor, it
     * stays out of equals, copy and toString.
     */
    val shared: Boolean get() = partners.isNotEmpty()
}
