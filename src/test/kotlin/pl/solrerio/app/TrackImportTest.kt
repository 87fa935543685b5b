/*
 * Robolectric tests of track import. The app's document picker is answered through the shadow
 * activity with files built in memory: GPX, KML, KMZ and a timeline JSON. The tests then check the
 * trips the server received, the per-file import groups and their deletion. A second pick feeds an
 * over-size file from a fake content provider and a server whose import call answers 404, and
 * expects one error line for each.
 */
package pl.solrerio.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.Resp
import pl.solrerio.stub.TeamServer

/** Track import through the document picker: files become trips on the server, imports are listed and deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [AnyThreadToast::class])
class TrackImportTest {
    /**
     * The server rule runs first, so Prefs point at it before ComposeHost starts the app.
     */
    @get:Rule(order = 0) val server = TestServer()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 2) val host = ComposeHost()

    /** A file the provider says is 300 MB. */
    class BigFiles : ContentProvider() {
        override fun onCreate() = true
        // Every requested column gets the URI's last path segment, except SIZE, which gets 300 shl
        // 20 = 314,572,800 bytes.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(p!!.map { if (it == OpenableColumns.SIZE) 300L shl 20 else uri.lastPathSegment }) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val day = 86_400_000L
    /**
     * Epoch milliseconds floored to whole days give midnight UTC of today, minus ten days; each
     * track below sits on its own day after it.
     */
    private val t0 = System.currentTimeMillis() / day * day - 10 * day
    private fun iso(ms: Long) = TeamServer.iso(ms)
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(server.ctx.cacheDir, name).apply { writeBytes(bytes) })

    /** Answers the picker with [uris]. */
    private fun pick(vararg uris: Uri) {
        compose.onNodeWithText("📥 Wybierz pliki do importu").performClick()
        compose.waitForIdle()
        val a = shadowOf(host.activity)
        // Taking the started intent also checks that the button really launched
        // ACTION_OPEN_DOCUMENT.
        val started = a.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Multiple picks come back as ClipData: the first URI opens the clip and the rest are
        // added as items.
        val data = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } } }
        a.receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /**
     * Substring match, polled for up to 15 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun importedFilesBecomeTripsAndGroupsAreListedAndDeleted() {
        // GPX: two drives with a 20 min break between them.
        val gpx = (0 until 20).joinToString("", "<gpx><trk><trkseg>", "</trkseg></trk></gpx>") { i ->
            val t = t0 + i * 30_000L + (if (i >= 10) 20 * 60_000L else 0)
            "<trkpt lat=\"${52.0 + i * 0.002}\" lon=\"21.0\"><time>${iso(t)}</time></trkpt>"
        }
        // Eight gx:coord points a minute apart on the next day, written as lon, lat, altitude.
        val kml = (0 until 8).joinToString("", "<kml><Document><Placemark><gx:Track>", "</gx:Track></Placemark></Document></kml>") { i ->
            "<when>${iso(t0 + day + i * 60_000L)}</when><gx:coord>21.0 ${52.0 + i * 0.005} 100</gx:coord>"
        }
        // Six point placemarks with their own timestamps on day two, zipped below as doc.kml
        // inside a KMZ.
        val kmzKml = (0 until 6).joinToString("", "<kml><Document>", "</Document></kml>") { i ->
            "<Placemark><TimeStamp><when>${iso(t0 + 2 * day + i * 60_000L)}</when></TimeStamp><Point><coordinates>21.0,${52.0 + i * 0.01}</coordinates></Point></Placemark>"
        }
        val kmz = java.io.ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { it.putNextEntry(ZipEntry("doc.kml")); it.write(kmzKml.toByteArray()) }
        }.toByteArray()
        // Five timeline points two minutes apart on day three, each point written as latitude°,
        // longitude°.
        val timeline = (0 until 5).joinToString(",", "{\"semanticSegments\":[{\"timelinePath\":[", "]}]}") { i ->
            "{\"point\":\"${52.0 + i * 0.01}°, 21.0°\",\"time\":\"${iso(t0 + 3 * day + i * 120_000L)}\"}"
        }
        host.start(compose)
        // Moves the test clock past the app's start curtain before the taps.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Więcej").performClick()
        compose.onNodeWithText("Import śladów").performClick()
        pick(file("dojazd.gpx", gpx.toByteArray()), file("trasa.kml", kml.toByteArray()), file("trasa.kmz", kmz),
            file("Timeline.json", timeline.toByteArray()))
        // Five trips: the GPX splits at its 20 minute break into two, and the KML, KMZ and
        // timeline give one each.
        waitFor("Zaimportowano przejazdy: 5.")
        waitFor("Timeline.json (oś czasu): 1 nowych")
        val trips = DataRoutes.trips(server.s).values
        assertEquals(5, trips.size)
        // Sorted, the four trips from files come first with source import, and the timeline's trip
        // comes last.
        assertEquals(listOf("import", "import", "import", "import", "timeline"), trips.map { it.source }.sorted())
        assertTrue(Prefs(server.ctx).hasTimeline)
        // The imports below: one group per file and one for the Timeline.
        waitFor("oś czasu Google (przybliżona)")
        compose.onNodeWithText("trasa.kmz").assertExists()
        // The first delete button belongs to dojazd.gpx, whose group holds the GPX's two trips.
        compose.onAllNodesWithText("🗑 Usuń")[0].performClick()
        compose.onNodeWithText("Usuń").performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Usunięto: 2 przejazdy" }
        // Five trips minus the two deleted.
        assertEquals(3, DataRoutes.trips(server.s).size)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("dojazd.gpx")).fetchSemanticsNodes().isEmpty() }

        // An over-size file and a server that does not know the call each get their own line.
        Robolectric.setupContentProvider(BigFiles::class.java, "pl.solrerio.test.files")
        // From here on the import call answers 404.
        server.s.post("/api/import-track") { Resp(404, "") }
        // duzy.gpx is the name BigFiles reports from the URI's last segment, and its size is over
        // the 200 MB limit.
        pick(Uri.parse("content://pl.solrerio.test.files/duzy.gpx"), file("maly.gpx", gpx.toByteArray()))
        waitFor("duzy.gpx: plik większy niż 200 MB")
        waitFor("maly.gpx: serwer jeszcze tego nie obsługuje – zaktualizuj serwer")
    }
}
