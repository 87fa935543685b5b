package pl.solrerio.app

/** Wiersz listy przejazdów. */
data class TripRow(
    val id: String,
    val source: String,
    val startedAt: Long,
    val endedAt: Long?,
    val distanceM: Double?,
    val durationS: Long?,
    val avgKmh: Double?,
    val from: String?,
    val to: String?,
    val note: String,
    val isError: Boolean,
    val onServer: Boolean,
    val recording: Boolean = false,
    val category: String = "business",
    val plate: String? = null,
    val dutySet: Boolean = false,
)
