/*
 * Exposes the PV switch as Compose state, so composables reading on recompose; it stays true until
 * init copies Prefs.pv.
 */
package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Globalny, obserwowalny stan przełącznika PV (Prefs.pv).
 */
object PvState {
    var on: Boolean by mutableStateOf(true)

    fun init(ctx: Context) {
        on = Prefs(ctx).pv
    }
}
