package pl.solrerio.app

/** Przejazd zapisany w lokalnej bazie (tabela sessions); kolumny w kolejności [Db] COLS. */
data class SessionRow(
    val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val trigger: String?,
    val status: String,
    val pointCount: Int,
    val distanceM: Double,
    val error: String? = null,
    val serverStatus: String? = null,
    val plate: String? = null,
    val category: String? = null,
)
