package pl.solrerio.app

import android.content.Context
import java.time.LocalDate
import kotlin.Pair

// Dni planu liczone od daty o 42 dni (6 tygodni) wcześniejszej niż docelowa.
suspend fun planCopyDays(ctx: Context, target: String): Result<List<Pair<String, Int>>> =
    runCatching {
        // A malformed target date throws here and becomes a failed Result.
        val from = LocalDate.parse(target).minusDays(42).toString()
        PlanApi.days(ctx, from)
    }
