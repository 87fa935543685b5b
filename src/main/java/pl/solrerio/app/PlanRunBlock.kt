package pl.solrerio.app

/** Wykonuje blokową akcję na planie, opakowując wynik lub błąd w [Result]. */
fun runPlanBlock(block: () -> DayPlan): Result<DayPlan> = runCatching(block)
