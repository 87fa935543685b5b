/*
 * Drives the places tab through Compose UI actions and checks each result on the test server's
 * places data: categories and kind colours, the home base sheet, lodging, and the GeoJSON backup.
 * The PlacesKit helper is created lazily, on first use inside a test, so both rules have already
 * started the server and the compose host. Taps go through the kit, which waits for an enabled
 * node. Server-side effects are awaited with until rather than asserted at once, since saves reach
 * the server asynchronously.
 */
package pl.solrerio.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Categories and kind colours, the home base and its sheet, lodging, and the places backup. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class PlaceSetupTest {
    @get:Rule val server = TestServer()
    @get:Rule val ui = appComposeRule()
    private val kit by lazy { PlacesKit(server, ui) }
    /**
     * Runs after every test, even a failing one, so fixes and cached places or weather kept in
     * singletons do not leak into the next test.
     */
    @After fun forget() = PlacesKit.forget()

    @Test
    fun categoriesAddRenameRecolourDelete() {
        kit.open().click("Kategorie")
        kit.click("+ Dodaj kategorię")
        kit.type("Nazwa", "Trafostacje")
        kit.click("Zapisz")
        // Waits on the server's category list, not the screen. singleOrNull also keeps the wait
        // failing if a second category was created.
        kit.until { categories.singleOrNull()?.name == "Trafostacje" }
        kit.click("Trafostacje", sub = true)
        kit.type("Nazwa", "Stacje")
        // The swatch matcher keeps only dialog nodes that are clickable, have no text except a
        // check mark and have no description. Index 3 is therefore the fourth palette colour,
        // which the next until checks against PLACE_PALETTE[3].
        ui.onAllNodes(PlacesKit.swatch)[3].performClick()
        kit.click("Zapisz")
        kit.until { categories.single().let { it.name == "Stacje" && it.color == PLACE_PALETTE[3] } }
        // Recolouring the built-in kind labelled Obiekt stores a per-user colour under the farm
        // key rather than creating a category.
        kit.click("Obiekt", sub = true)
        ui.onAllNodes(PlacesKit.swatch)[0].performClick()
        kit.click("Zapisz")
        kit.until { kindColors[server.admin.id]?.get("farm") == PLACE_PALETTE[0] }
        // Deleting needs the confirming Usuń tap before the category leaves the server.
        ui.onNode(hasContentDescription("Usuń Stacje")).performClick()
        kit.click("Usuń")
        kit.until { categories.isEmpty() }
    }

    @Test
    fun homeSheetRoutesWeatherNavigatesAndMovesTheBaseHere() {
        // The server's own place object is kept, so the last until can read its moved coordinates
        // directly.
        val home = kit.place("Dom", "home", 54.3, 16.3)
        kit.weather(54.3, 16.3)
        // The GPS position at 54.1, 16.2 differs from the base at 54.3, 16.3, so moving the base
        // here makes a change the test can see.
        kit.fix(54.1, 16.2)
        kit.open().see("Dom")
        // Waits until the phone's place cache holds the home place before tapping its icon.
        ui.waitUntil(15_000) { DocPlaces.all(server.ctx).any { it.kind == "home" } }
        kit.clickIcon("Dom")
        kit.see("po drogach, czas przejazdu bez korków")
        kit.see("Open-Meteo · stan na 14:30")
        kit.click("Nawiguj")
        // The navigation intent gives the destination with six decimals, so 54.3 appears as
        // 54.300000.
        assertTrue(shadowOf(kit.activity).nextStartedActivity.data.toString().contains("destination=54.300000,16.300000"))
        kit.click("Przenieś tutaj")
        kit.see("Przenieś: Dom")
        kit.see("Pozycja:", sub = true)
        kit.click("Zapisz bazę tutaj")
        // places.size == 1 checks that the base was moved rather than saved as a second place.
        kit.until { home.lat == 54.1 && home.lon == 16.2 && places.size == 1 }
    }

    @Test
    fun lodgingAddEditDelete() {
        kit.fix(54.1, 16.2)
        kit.open().clickIcon("Dom")
        kit.click("Dodaj nocleg")
        kit.click("Zapisz")
        val today = LocalDate.now().toString()
        // When no nights are changed, the lodging is saved with today as both its first and last
        // night.
        kit.until { places.singleOrNull()?.let { it.kind == "lodging" && it.stayFrom == today && it.stayTo == today && it.lat == 54.1 } == true }
        // After saving, the form has closed, so its Pierwsza noc field is off screen.
        kit.gone("Pierwsza noc")
        kit.click("Edytuj")
        kit.click("Więcej nocy")
        kit.click("Zapisz")
        // One tap on Więcej nocy moves the last night a day later, so stayTo becomes tomorrow.
        kit.until { places.single().stayTo == LocalDate.now().plusDays(1).toString() }
        kit.gone("Pierwsza noc")
        kit.click("Edytuj")
        kit.click("Usuń nocleg")
        kit.click("Na pewno usunąć?")
        kit.until { places.isEmpty() }
    }

    @Test
    fun backupExportsGeoJsonAndRestoresWithAPreview() {
        kit.place("Farma Lipowo")
        kit.open().see("Farma Lipowo")
        kit.click("Kopia lokalizacji")
        kit.click("Pobierz kopię")
        val dm = shadowOf(server.ctx.getSystemService(DownloadManager::class.java))
        // Download request ids 0 to 3 are scanned because the test is not handed the id.
        // firstNotNullOf throws if none of them holds a request.
        val req = shadowOf((0L..3L).firstNotNullOf { dm.getRequest(it) })
        assertEquals("${server.s.url}/api/places/export", req.uri.toString())
        // The export request carries the app's bearer token as its only header.
        assertEquals("Bearer ${Prefs(server.ctx).token}", req.requestHeaders.single().second)

        // The file holds three features: one named like the existing place, one new, and one with
        // a null geometry. The preview is expected to count all three in the file and only one as
        // new.
        val file = File(server.ctx.cacheDir, "kopia.geojson").apply {
            writeText("""{"type":"FeatureCollection","features":[
                {"type":"Feature","geometry":{"type":"Point","coordinates":[16.2,54.1]},"properties":{"name":"Farma Lipowo","radius_m":100}},
                {"type":"Feature","geometry":{"type":"Point","coordinates":[16.5,54.4]},"properties":{"name":"Farma Zalesie"}},
                {"type":"Feature","geometry":null,"properties":{"name":"zły"}}]}""")
        }
        kit.click("Przywróć z kopii")
        val picker = shadowOf(kit.activity).nextStartedActivityForResult
        // Hands the file's URI back as the picker's result, as if the user had chosen it.
        shadowOf(kit.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        kit.see("W pliku: 3", sub = true)
        kit.see("• nowe: 1", sub = true)
        kit.click("Przywróć")
        // Farma Lipowo is not duplicated, so only Farma Zalesie is added.
        kit.until { places.map { it.name } == listOf("Farma Lipowo", "Farma Zalesie") }
        ui.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Przywrócono: dodane 1") == true }
    }
}
