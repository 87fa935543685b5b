package pl.solrerio.app

import android.content.Context

/** Przypomnienie o ewidencji przebiegu (EPP). */
object EppReminder {
    /** Zadanie w tle dopisuje część „EPP" (issue 15). */
    fun schedule(ctx: Context) {}
}
