package pl.solrerio.app

/** Plan dnia: baza, przystanki, powrót i wyjazd. */
data class DayPlan(
    val day: String,
    val depart: String,              // wyjazd z bazy
    val homeName: String?,
    val stops: List<PlanStop>,
    val backKm: Double,
    val backMin: Double,
    val totalKm: Double,
    val totalMin: Double,
    val returnAt: Long?,
    val routeError: String?,
    val departAuto: Boolean = false,
    val departFor: String? = null,
    val routes: List<pl.solrerio.app.PlanRoute> = emptyList(),  // warianty trasy
    val pick: String = "fast",       // wybrany wariant
)
