/*
 * Immutable record of one session, holding the start time and an optional end time, status text,
 * an optional error, nullable measured figures, start and end places, and flags defaulting to
 * false.
 */
package pl.solrerio.app

/**
 * Fields after endPlace have defaults, so callers may omit them, and the data class supplies copy
 * for changing single fields.
 */
data class RemoteSession(
    val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val source: String,
    val trigger: String?,
    val status: String,
    val error: String?,
    val distanceM: Double?,
    val durationS: Long?,
    val movingS: Long?,
    val avgKmh: Double?,
    val movingKmh: Double?,
    val maxKmh: Double?,
    val startPlace: String?,
    val endPlace: String?,
    val archived: Boolean = false,
    val category: String = "business",
    val dutySet: Boolean = false,
    val plate: String? = null,
    val offroadM: Double? = null,
    val hideSpeed: Boolean = false,
    val trackPurged: Boolean = false,
)
