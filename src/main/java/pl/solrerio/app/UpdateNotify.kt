package pl.solrerio.app

import android.content.Context

/** Powiadomienia o nowej wersji aplikacji (kanał App.CHANNEL_UPDATES). */
object UpdateNotify {
    /** Okresowe sprawdzanie aktualizacji; zadanie w tle dopisuje część „aktualizacje" (issue 15). */
    fun schedule(ctx: Context) {}
}
