package pl.solrerio.app

import android.content.Context

/** Przypomnienie o dyżurze (DutyApi, /api/duties/today). */
object DutyReminder {
    /** Zadanie w tle dopisuje część „dyżury" (issue 15). */
    fun schedule(ctx: Context) {}
}
