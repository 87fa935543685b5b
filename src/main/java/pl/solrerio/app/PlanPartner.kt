package pl.solrerio.app

/**
 * Data class, so equality and copy cover all five fields.
 */
data class PlanPartner(
  val userId: Int,
  val name: String,
  val eta: Long?,          // null = brak ETA
  val live: Boolean,
  val arrivedAt: Long?,    // null = jeszcze nie dotarł
)
