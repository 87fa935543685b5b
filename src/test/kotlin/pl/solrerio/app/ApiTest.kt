/*
 * Tests Api, EventLog, Prefs and Outages against the TestServer rule's stub server, starting from
 * the rule's context and a token the stub accepts. To reach the failure paths, tests change Prefs
 * (token, server address) or stop the stub partway through. They then check what the app returns,
 * what it stores in Prefs or Db, and what the stub received.
 */
package pl.solrerio.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.TeamServer

/** Connection test, event-log upload and the request core (fallback address, outages, update header). */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val server = TestServer()

    @Test
    fun connectionTestReportsTimeBadTokenAndNoConnection() {
        // With the rule's valid token, the connection test is expected to answer with digits only,
        // not one of the error texts checked below.
        assertTrue(Api.test(server.ctx).all { it.isDigit() })
        // A token the stub does not know must give the bad-token text, not the no-connection one.
        Prefs(server.ctx).token = "nieznany"
        assertEquals("zły token", Api.test(server.ctx))
        // Once the stub is stopped, nothing answers the request, so the same call must report no
        // connection instead of throwing.
        server.s.stop()
        assertEquals("brak połączenia", Api.test(server.ctx))
    }

    @Test
    fun eventLogIsRecordedAndUploadedSinceTheLastUpload() {
        EventLog.add(server.ctx, "Pierwsze")
        EventLog.add(server.ctx, "Drugie")
        // Db.events lists the newest event first, so the second add comes back ahead of the first.
        assertEquals(listOf("Drugie", "Pierwsze"), Db.get(server.ctx).events(10).map { it.second })
        assertEquals(2, Api.sendLog(server.ctx))
        // The sleep lets the clock move past the first upload's time, so the third event falls
        // after the last upload.
        Thread.sleep(2)
        EventLog.add(server.ctx, "Trzecie")
        Api.sendLog(server.ctx)
        // Both uploads come from one device, so the stub must hold exactly one merged log, in the
        // order the events were added.
        val log = DataRoutes.deviceLogs(server.s).values.single()
        assertEquals(listOf("Pierwsze", "Drugie", "Trzecie"), log.events.map { it.second })
        Prefs(server.ctx).token = ""
        // With the token cleared, the upload is expected to throw IOException rather than return a
        // count.
        assertTrue(runCatching { Api.sendLog(server.ctx) }.exceptionOrNull() is IOException)
    }

    @Test
    fun fallbackAddressOnlyForTheDefaultServer() {
        // Only the default address, even with a trailing slash, has a fallback; any other server,
        // such as the stub's, gets null.
        assertEquals(OLD_SERVER, fallbackServer("$DEFAULT_SERVER/"))
        assertNull(fallbackServer(server.s.url))
        // Writing the old address into Prefs reads back as the default one, without the trailing
        // slash.
        Prefs(server.ctx).serverUrl = "$OLD_SERVER/"
        assertEquals(DEFAULT_SERVER, Prefs(server.ctx).serverUrl)
    }

    @Test
    fun failedConnectionsMergeIntoOneOutageClosedByTheNextAnswer() {
        val prefs = Prefs(server.ctx)
        // A stub that was started and then stopped leaves an address where nothing listens, so
        // each request fails.
        prefs.serverUrl = TeamServer().start().also { it.stop() }.url
        repeat(2) { runCatching { Api.request(prefs, "GET", "/healthz", null) } }
        // Failed requests alone leave nothing pending: the outage stays open until a request
        // succeeds.
        assertEquals(0, Outages.pending().length())
        prefs.serverUrl = server.s.url
        assertEquals(200, Api.request(prefs, "GET", "/healthz", null).first)
        // The answered request closes the outage, which records n = 2 for the two failures before
        // it.
        assertEquals(2, Outages.pending().getJSONObject(0).getInt("n"))
    }

    @Test
    fun updateHeaderStoresTheNewestVersionAndNotifies() {
        // The notification is only posted once the permission is granted.
        shadowOf(server.ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.s.latestAppCode = 99
        server.s.latestAppName = "2.0"
        server.s.latestAppNotify = "important"
        Api.test(server.ctx)
        assertEquals(99L, Prefs(server.ctx).latestAppCode)
        assertEquals("important", Prefs(server.ctx).latestAppNotify)
        val n = shadowOf(server.ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Tapping the notification must open the app with show_update set, which the update dialog
        // test opens MainActivity with.
        assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra("show_update", false))
    }
}
