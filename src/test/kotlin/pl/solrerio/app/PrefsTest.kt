/*
 * Checks that Prefs stores each setting under its own key, so a fresh Prefs reads back exactly
 * what another instance wrote, with no value overwriting another.
 */
package pl.solrerio.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings keep their own keys: each written value reads back unchanged beside the others. */
@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    @Test
    fun settingsRoundTripUnderTheirOwnKeys() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // Values are written through one instance and read through a second, so the check covers
        // the stored form, not fields held in memory.
        Prefs(ctx).apply {
            sunMode = true; sunAuto = false; odoFromHa = true; pv = false
            carMac = "AA:BB"; carName = "Skoda"
            vehicles = listOf("WX1", "KR2")
            teamsJson = """[{"id":7,"name":"Pola"}]"""
            serverUrl = "http://127.0.0.1:9000/"
        }
        val p = Prefs(ctx)
        assertEquals(listOf(true, false, true, false), listOf(p.sunMode, p.sunAuto, p.odoFromHa, p.pv))
        assertEquals("AA:BB" to "Skoda", p.carMac to p.carName)
        assertEquals(listOf("WX1", "KR2"), p.vehicles)
        // teams is parsed from teamsJson into id and name pairs.
        assertEquals(listOf(7 to "Pola"), p.teams)
        // The trailing slash of the written serverUrl is gone when it is read back.
        assertEquals("http://127.0.0.1:9000", p.serverUrl)
    }
}
