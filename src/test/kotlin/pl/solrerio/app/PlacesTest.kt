/*
 * Checks the places list against the test server: search and category filters, pinning, swipe
 * gestures, refreshing after a server change, and creating a place at the current GPS position.
 * Each test first seeds places, categories or OSM outlines in the server's data through the kit.
 * Only then does it open the app, drive the UI and wait on the server's data with until. The
 * @After hook clears process-wide caches between tests.
 */
package pl.solrerio.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.solrerio.stub.PlacesRoutes

/** The places tab: list with search and categories, pins, swipe to edit or delete, kept fresh, a new place here. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class PlacesTest {
    @get:Rule val server = TestServer()
    /**
     * An empty rule sets no content of its own; PlacesKit.open launches the activity that the rule
     * then inspects.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private val kit by lazy { PlacesKit(server, ui) }
    @After fun forget() = PlacesKit.forget()

    @Test
    fun listWithSearchAndCategories() {
        val d = kit.data
        // The category takes its id from the same nextId counter as places, so it and the places
        // get distinct ids.
        d.categories += PlacesRoutes.Category(d.nextId++, server.admin.id, "Trafostacje", "#e53935", "place")
        kit.place("Farma Lipowo")
        // Only Biuro Koszalin is in the category, so its chip reads Trafostacje (1).
        kit.place("Biuro Koszalin", "place").categoryId = d.categories[0].id
        kit.open().see("Farma Lipowo")
        kit.see("Trafostacje", sub = true)
        kit.type("Szukaj", "biuro")
        kit.gone("Farma Lipowo")
        // Clearing the search brings both places back. When Farma Lipowo is hidden afterwards, the
        // category filter alone has done it.
        kit.clickIcon("Wyczyść")
        kit.click("Trafostacje (1)")
        kit.see("Biuro Koszalin")
        kit.gone("Farma Lipowo")
    }

    @Test
    fun pinAndUnpin() {
        kit.place("Farma Lipowo")
        val m = kit.place("Magazyn")
        kit.open().see("Magazyn")
        ui.onNodeWithText("Magazyn").performTouchInput { longClick() }
        kit.click("Przypnij")
        // Pins are kept on the phone in Prefs as a list of place ids, not on the server.
        assertEquals(listOf(m.id), Prefs(server.ctx).pinnedPlaces)
        ui.onNodeWithText("Magazyn").performTouchInput { longClick() }
        kit.click("Odepnij")
        assertEquals(emptyList<Int>(), Prefs(server.ctx).pinnedPlaces)
    }

    @Test
    fun swipeToDeleteAndToEdit() {
        kit.place("Biuro")
        val m = kit.place("Magazyn", "place")
        kit.open().see("Magazyn")
        // Swiping left asks for confirmation before deleting; swiping right, below, opens the
        // editor.
        ui.onNodeWithText("Biuro").performTouchInput { swipeLeft() }
        kit.see("Usunąć Biuro?")
        kit.click("Usuń")
        // listOf(m) checks that the same server object remains, so the edit check below can read
        // m's fields after the server updates them.
        kit.until { places == listOf(m) }
        kit.gone("Biuro")
        ui.onNodeWithText("Magazyn").performTouchInput { swipeRight() }
        kit.see("Kwadrat 5×5 m")
        kit.type("Magazyn", "Magazyn zbożowy")
        // Choosing Obiekt sets the kind to farm, as the until below checks.
        kit.click("Obiekt")
        kit.click("Kwadrat 5×5 m")
        // The margin typed here is expected back as marginM 3 on the server.
        kit.type("Margines", "3")
        kit.click("Zapisz")
        kit.until { m.name == "Magazyn zbożowy" && m.kind == "farm" && m.area != null && m.marginM == 3 }
        kit.see("Magazyn zbożowy")
    }

    @Test
    fun keptFreshWhenTheServerChanges() {
        kit.place("Farma Lipowo")
        kit.open().see("Farma Lipowo")
        kit.place("Farma Zalesie")
        // After server.s.bump() the open list must show the new place without the app being
        // reopened.
        server.s.bump()
        kit.see("Farma Zalesie")
    }

    @Test
    fun newPlaceAtTheGpsFixTakesItsOsmArea() {
        // The outline is a 0.02° square centred on 54.1, 16.2, so the GPS position set below lies
        // inside it.
        val ring = listOf(doubleArrayOf(16.19, 54.09), doubleArrayOf(16.21, 54.09), doubleArrayOf(16.21, 54.11), doubleArrayOf(16.19, 54.11))
        kit.data.osmAreas += PlacesRoutes.Outline(ring, org.json.JSONObject().put("name", "Pole pszenicy"))
        kit.fix(54.1, 16.2)
        kit.open().see("Nie masz jeszcze własnych lokalizacji.")
        kit.click("Nowe tutaj")
        kit.see("Obrys z OSM", sub = true)
        kit.see("nazwa z OSM", sub = true)
        kit.click("Zapisz")
        // The place takes its name from the outline's name property, while its point stays at the
        // GPS position, checked to 1e-9.
        kit.until { places.singleOrNull()?.name == "Pole pszenicy" }
        assertNotNull(kit.data.places[0].area)
        assertEquals(54.1, kit.data.places[0].lat, 1e-9)
        kit.see("Pole pszenicy")
    }

    @Test
    fun newPlaceSavedAsASquareGetsTheSquare() {
        kit.fix(54.1, 16.2)
        kit.open().see("Nie masz jeszcze własnych lokalizacji.")
        kit.click("Nowe tutaj")
        kit.click("Kwadrat 5×5 m")
        kit.type("Nazwa", "Magazyn")
        kit.click("Zapisz")
        // The saved square is checked only by its point count, five.
        kit.until { places.singleOrNull()?.area?.size == 5 }
        // The new-place form closes after saving, so its Nowa lokalizacja title disappears.
        kit.gone("Nowa lokalizacja")
        kit.see("Magazyn")
        ui.onNodeWithText("Magazyn").performTouchInput { swipeRight() }
        // The editor of a place saved with an area offers the Margines (m) field.
        kit.see("Margines (m)")
    }
}
