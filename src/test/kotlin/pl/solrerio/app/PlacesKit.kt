package pl.solrerio.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import pl.solrerio.stub.PlacesRoutes

/** The places tab under test, with the stand-in server's places data and a GPS fix. */
class PlacesKit(private val server: TestServer, private val ui: ComposeTestRule) {
    val data get() = PlacesRoutes.data(server.s)
    lateinit var activity: ComponentActivity

    init { forget() }

    /** The app as the launcher starts it, on the places tab. */
    fun open(): PlacesKit = apply {
        ActivityScenario.launch<MainActivity>(Intent(server.ctx, MainActivity::class.java)).onActivity { activity = it }
        // the first tap may only skip the start curtain
        repeat(3) { if (ui.onAllNodes(hasText("Szukaj obiektów…")).fetchSemanticsNodes().isEmpty()) { click("Lokalizacje"); ui.waitForIdle() } }
    }

    fun place(name: String, kind: String = "farm", lat: Double = 54.1, lon: Double = 16.2) = synchronized(data) {
        PlacesRoutes.Place(data.nextId++, server.admin.id, server.admin.name, name, kind, lat, lon, 100).also { data.places += it }
    }

    /** A team with me as its admin; the phone learns my teams from /api/me. */
    fun teamOfMine(name: String) = pl.solrerio.stub.Team(PlacesRoutes.teams(server.s).size + 1, name)
        .also { it.members[server.admin.id] = "admin"; PlacesRoutes.teams(server.s) += it; Remote.refreshMe(server.ctx) }

    /** Sunny 13 °C with the next hours, at the given point. */
    fun weather(lat: Double, lon: Double) {
        val hours = JSONArray((0..6).map { JSONObject().put("time", "1${it}:00").put("temp", 13 + it).put("precip_prob", 10).put("code", 1) })
        data.weather += PlacesRoutes.WeatherRecord(lat, lon, JSONObject().put("time", "2026-12-16T14:30").put("temp", 13.0)
            .put("feels", 11.0).put("humidity", 70).put("precip", 0.0).put("cloud", 10).put("wind", 12).put("gusts", 30)
            .put("wind_from", "NW").put("radiation", 200).put("code", 0).put("desc", "bezchmurnie").put("is_day", true)
            .put("storm", JSONObject().put("level", 0).put("label", "brak")).put("hours", hours))
    }

    /** A GPS fix there: for the app's recent fixes, the nearby location and the location manager. */
    fun fix(lat: Double, lon: Double): Location {
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        }
        val app = server.ctx as Application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        RecentFixes.add(l)
        NearbyCache.last = l
        return l
    }

    fun see(text: String, sub: Boolean = false, ms: Long = 15_000) =
        wait("see $text", ms) { ui.onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isNotEmpty() }

    fun gone(text: String) =
        wait("gone $text") { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Waits for [cond], running the main looper's messages (the location client answers there). */
    private fun wait(what: String, ms: Long = 15_000, cond: () -> Boolean) = try { ui.waitUntil(ms) { shadowOf(android.os.Looper.getMainLooper()).idle(); cond() } } catch (e: Throwable) {
        println("TIMEOUT $what; toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        ui.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach { r ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode, d: Int) {
                val t = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("|") { it.text }
                val c = n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("|")
                if (t != null || c != null) println("  ".repeat(d) + (t ?: "") + (c?.let { " [$it]" } ?: "") + if (n.config.contains(SemanticsActions.OnClick)) " (click)" else "")
                n.children.forEach { walk(it, d + 1) }
            }
            walk(r, 0)
        }
        throw e
    }

    /** Taps the first control labelled [text], once it is enabled (a tap on a disabled one is lost). */
    fun click(text: String, sub: Boolean = false) {
        val m = hasText(text, substring = sub) and hasClickAction() and androidx.compose.ui.test.isEnabled()
        wait("click $text") { ui.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // the node may be recomposed between finding and tapping it
        repeat(3) { n -> try { ui.onAllNodes(m)[0].apply { runCatching { performScrollTo() } }.performClick(); return }
            catch (e: AssertionError) { if (n == 2) throw e; ui.waitForIdle() } }
    }

    /** Taps the [i]-th switch on screen. */
    fun toggle(i: Int) = ui.onAllNodes(androidx.compose.ui.test.isToggleable())[i].apply { performScrollTo() }.performClick()

    fun clickIcon(desc: String) = ui.onNode(hasContentDescription(desc)).performClick()

    fun type(label: String, text: String) =
        ui.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)

    /** Waits until the server's data meets [cond]. */
    fun until(cond: PlacesRoutes.Data.() -> Boolean) = wait("server") { synchronized(data) { data.cond() } }

    companion object {
        /** Forgets what the app keeps for the process (fixes, caches), before and after each test. */
        fun forget() {
            (RecentFixes::class.java.getDeclaredField("fixes").apply { isAccessible = true }.get(RecentFixes) as ArrayDeque<*>).clear()
            NearbyCache.last = null
            for ((o, f) in listOf(DocPlaces to "cache", Remote to "wxCache"))
                o.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(o, null)
            PlaceUi.roadKm.clear(); PlaceUi.weatherOpen.clear(); Kept.values.clear()
        }

        /** A clickable node without a text of its own (a colour swatch). */
        val swatch = androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog()) and SemanticsMatcher("swatch") {
            it.config.contains(SemanticsActions.OnClick) &&
                (it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } ?: listOf("✓")) == listOf("✓") &&
                !it.config.contains(SemanticsProperties.ContentDescription)
        }
    }
}
