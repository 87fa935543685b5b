package pl.solrerio.app

/** A team place with its author and last-change details. */
class TeamPlaceInfo(
    val name: String,
    val kind: String,
    val lat: Double,
    val lon: Double,
    val createdBy: String?,    // who added it
    val updatedBy: String?,    // who touched it last
    val updatedAt: String,
)
