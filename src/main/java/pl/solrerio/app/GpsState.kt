package pl.solrerio.app

import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Globalny stan GPS do paska statusu na ekranie głównym.
 *  Poziomy: 0 brak uprawnień/wyłączone, 1 szukam, 2 dokładny, 3 niedokładny.
 *  Fix jest świeży, gdy ma mniej niż 15 s względem [now] i podaje dokładność. */
object GpsState {
    var fix by mutableStateOf<Location?>(null)
    var enabled by mutableStateOf(true)
    var perm by mutableStateOf(false)
    var now by mutableLongStateOf(System.currentTimeMillis())

    fun level(): Int {
        val f = fix
        // A fix is fresh only under 15 s old against now, not the wall clock: time 10_000 and now
        // 24_999 is fresh, 25_000 is stale.
        val fixed = f != null && (now - f.time) < 15_000 && f.hasAccuracy()
        return when {
            // Missing permission or disabled location always shows 0, even with a fresh fix.
            !perm || !enabled -> 0
            // fixed implies f is non-null; exactly 20 m still counts as accurate.
            fixed && f!!.accuracy <= 20f -> 2   // poprawny i dokładny
            fixed -> 3                           // niepewny
            else -> 1                            // szukam fixa
        }
    }
}
