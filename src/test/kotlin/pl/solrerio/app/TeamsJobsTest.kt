/*
 * Robolectric UI tests drive the app by tapping its Polish labels, then check the outcome in the
 * TeamServer's own state through AdminRoutes, or call its HTTP API as a second user. Each test
 * starts from a fresh server whose admin is already signed in on the phone, so every tap acts as
 * that admin. The tests cover teams and members, the server panel, proposed rules, team-event
 * notifications, the map tab's WebView and the changelog.
 */
package pl.solrerio.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.User

/** Teams, auto-classification rules, the server panel, team events, the server map tab and the changelog. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class TeamsJobsTest {
    @get:Rule val server = TestServer()
    @get:Rule val compose = appComposeRule()

    /** A call to the stand-in as another phone (its own token). */
    private fun callAs(u: User, method: String, path: String, body: JSONObject? = null) =
        Api.requestAt(server.s.url, server.s.newToken(u), method, path, body?.toString()?.toByteArray()).first

    /**
     * Throws NoSuchElementException while no team has that name, which is why the wait for a new
     * member wraps it in runCatching.
     */
    private fun team(name: String) = AdminRoutes.teams(server.s).first { it.name == name }

    /**
     * Each UI step is confirmed in the server's team list, so a step counts only once its request
     * has reached the server.
     */
    @Test
    fun createsRenamesAndDeletesATeamAndManagesItsMembers() {
        val ala = server.s.addUser("ala")
        // The Zespoły (0) label holds only because the fresh server has no teams.
        compose.openApp("Więcej", "Użytkownicy", "Zespoły (0)")
        compose.tap("+ nowy zespół")
        compose.waitForText("Nazwa").setText("Północ")
        compose.tap("Zapisz")
        compose.waitGone("Nowy zespół")
        compose.tap("Północ")
        compose.tap("+ dodaj")
        compose.tap("ala")
        compose.waitGone("Dodaj do zespołu Północ")
        // A member added from the picker starts with the role member; until the team is on the
        // server the lookup throws, and that counts as false.
        compose.waitUntil(10_000) { runCatching { team("Północ").members[ala.id] == "member" }.getOrDefault(false) }
        compose.tap("admin")
        compose.waitUntil(10_000) { team("Północ").members[ala.id] == "admin" }
        compose.tap("✕")
        // Removal asks for a confirmation; tapLast takes the last node labelled Usuń.
        compose.tapLast("Usuń")
        compose.waitUntil(10_000) { ala.id !in team("Północ").members }
        compose.tap("zmień nazwę")
        compose.waitForText("Nazwa zespołu")
        compose.waitForText("Nazwa").setText("Południe")
        compose.tap("Zapisz")
        compose.waitUntil(10_000) { AdminRoutes.teams(server.s).any { it.name == "Południe" } }
        compose.tap("usuń zespół")
        compose.tapLast("Usuń")
        compose.waitUntil(10_000) { AdminRoutes.teams(server.s).isEmpty() }
    }

    @Test
    fun serverPanelShowsStatusDevicesAndLog() {
        // Renaming through the admin API gives the server log the entry checked at the end, nazwa
        // ala → Alicja.
        server.s.addUser("ala").also { callAs(server.admin, "POST", "/api/admin/users/${it.id}/rename", JSONObject().put("name", "Alicja")) }
        // users.last() is the account just added, so its invite code joins a device for Alicja
        // with no token.
        val body = JSONObject().put("code", AdminRoutes.invite(server.s, server.s.users.last()).code).put("device", "Pixel")
        Api.requestAt(server.s.url, null, "POST", "/api/join", body.toString().toByteArray())
        compose.openApp("Więcej", "Użytkownicy", "Serwer")
        compose.waitForText("Stan serwera")
        compose.waitForText("users: 2")
        compose.waitForText("Alicja · Pixel", substring = true)
        compose.waitForText("nazwa ala → Alicja", substring = true)
    }

    @Test
    fun approvesAndRejectsProposedRules() {
        // The team with id 50 is added straight into the server's list, and last() then returns
        // it.
        val t = AdminRoutes.teams(server.s).also { it += pl.solrerio.stub.Team(50, "Północ") }.last()
        // keep is the server's own rule object, so its approved flag can be polled directly.
        val keep = AdminRoutes.propose(server.s, t.id, "Biedronka*", "private", 2, "historia", JSONObject().put("reason", "12 jazd"))
        AdminRoutes.propose(server.s, t.id, "Orlen*", "business")
        compose.openApp("Więcej", "Użytkownicy", "Serwer")
        compose.waitForText("Biedronka* / private, priorytet 2")
        compose.tap("Zatwierdź")
        compose.waitUntil(10_000) { keep.approved }
        compose.waitForText("Zatwierdzone reguły: 1")
        compose.tap("Odrzuć")
        compose.tap("Potwierdzam")
        compose.waitUntil(10_000) { AdminRoutes.data(server.s).rules.size == 1 }
    }

    @Test
    fun teamEventsNotifyFromTheWorkerAndTheLivePollAndShowInTheHub() {
        val me = server.admin
        val ola = server.s.addUser("ola")
        val bob = server.s.addUser("bob")
        // The phone's admin is a plain member and ola is the team's admin, so ola's member changes
        // are accepted.
        val t = pl.solrerio.stub.Team(50, "Północ").also { it.members[me.id] = "member"; it.members[ola.id] = "admin"; AdminRoutes.teams(server.s) += it }
        // Pulls the account and its teams into Prefs before the worker runs; the assertion below
        // shows the team list arrived.
        Remote.refreshMe(server.ctx)
        // Grants the notification permission so posted notifications can be read from the shadow
        // NotificationManager.
        shadowOf(server.ctx as Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(listOf(50 to "Północ"), Prefs(server.ctx).teams)
        val nm = shadowOf(server.ctx.getSystemService(NotificationManager::class.java))
        // startWork().get() blocks until the worker finishes, and its result must be success.
        fun worker() = assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<TeamEventsWorker>(server.ctx).build().startWork().get())
        worker()   // pierwsze uruchomienie tylko zapamiętuje kursor
        // ola adds bob through the API as another phone; first of the reply is the HTTP status.
        assertEquals(200, callAs(ola, "POST", "/api/teams/${t.id}/members", JSONObject().put("user_id", bob.id)))
        worker()
        assertTrue(nm.allNotifications.any { shadowOf(it).contentText.toString() == "ola dodał(a) do zespołu: bob" })
        // podczas pracy aplikacji zmianę przynosi long-poll
        compose.openApp("Więcej", "Zespoły")
        compose.waitForText("ola dodał(a) do zespołu: bob")
        Thread.sleep(500)   // long-poll czeka już na następną zmianę
        // This removal reaches the open app through the live poll, not the worker, and the test
        // waits for its notification.
        assertEquals(200, callAs(ola, "DELETE", "/api/teams/${t.id}/members/${bob.id}"))
        compose.waitUntil(10_000) { nm.allNotifications.any { shadowOf(it).contentText.toString() == "ola usunął(-ęła) z zespołu: bob" } }
    }

    @Test
    fun serverTabLoadsTheMapPageWithTheTokenAndOpensOutsideLinksOutside() {
        val activity = compose.openApp("Więcej", "Mapa serwera")
        compose.waitForIdle()
        val web = activity.window.decorView.findWebView()!!
        val url = shadowOf(web).lastLoadedUrl
        // The map page is loaded from the server's root with a light theme and a gps parameter,
        // and the token travels in the fragment after #token=.
        assertTrue(url, url.startsWith("${server.s.url}/?theme=light&gps=") && url.endsWith("#token=" + Prefs(server.ctx).token))
        val out = Uri.parse("https://example.org/mapa")
        // A bare request for a link off the server, as a tap in the page would make.
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = out
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the WebView does not load the link itself; instead the app starts an
        // ACTION_VIEW intent for it, checked next.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        val started = shadowOf(server.ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to out, started.action to started.data)
    }

    @Test
    fun changelogListsTheAppsChanges() {
        AdminRoutes.releases(server.s) += "1.1" to listOf("Pierwsza wersja")
        // The ** markers around kont are stripped on screen, as the bullet check below shows.
        AdminRoutes.releases(server.s) += "1.2" to listOf("Lista **kont** dla administratora")
        compose.openApp("Więcej", "Dziennik zmian")
        compose.waitForText("1.2")
        compose.waitForText("• Lista kont dla administratora")
        compose.waitForText("• Pierwsza wersja")
    }
}

/**
 * Depth-first search: the view itself if it is a WebView, otherwise the first match among its
 * children in order, otherwise null.
 */
private fun android.view.View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
    else -> null
}
