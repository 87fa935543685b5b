/*
 * Checks the admin rules against the TestServer rule: admin endpoints limited to the admin role,
 * refused tokens for disabled or logged-out devices, invites that work once and expire, paging
 * through team events, and the transfer of an account's places. Each test starts signed in as
 * admin, the only account. Most tests switch identity by rewriting the token kept in Prefs. callAs
 * instead mints a fresh token for a stub user and calls the API directly. Some tests reach into
 * the stub's route data to seed teams or to force an invite to expire.
 */
package pl.solrerio.app

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.PlacesRoutes
import pl.solrerio.stub.Team
import pl.solrerio.stub.User

/** The rules the admin jobs rest on: rights by role, refused tokens, one-time expiring invites, team
 *  events, the transfer of an account's places. */
@RunWith(RobolectricTestRunner::class)
class AdminRulesTest {
    /**
     * JUnit 4 creates a new test-class instance for each test, so every test gets its own server.
     */
    @get:Rule val server = TestServer()

    @Test
    fun onlyAnAdminMayCallAdminEndpoints() {
        // At the start, the stored token is the admin's and the only account listed is admin.
        assertEquals(listOf("admin"), Remote.adminUsers(server.ctx).map { it.name })
        // signIn replaces the stored token with ala's, so the calls below run as ala.
        server.signIn("ala")
        assertEquals("tylko dla administratora", assertThrows(IOException::class.java) { Remote.adminUsers(server.ctx) }.message)
        assertThrows(IOException::class.java) { Remote.teamCreate(server.ctx, "Północ") }
        assertThrows(IOException::class.java) { Remote.adminCreateUser(server.ctx, "ola") }
    }

    @Test
    fun disabledOrLoggedOutDevicesAreRefusedAndEnablingLetsThemBackIn() {
        // Remote and Api read the token from these Prefs, so writing prefs.token switches the
        // caller.
        val prefs = Prefs(server.ctx)
        val adminToken = prefs.token
        val ala = server.signIn("ala")
        val alaToken = prefs.token
        prefs.token = adminToken
        Remote.adminDisable(server.ctx, ala.id, true)
        prefs.token = alaToken
        // Api.test returns the refusal message rather than throwing it.
        assertEquals("zły token", Api.test(server.ctx))
        prefs.token = adminToken
        Remote.adminDisable(server.ctx, ala.id, false)
        prefs.token = alaToken
        assertEquals(true, Api.test(server.ctx).all { it.isDigit() })
        // wylogowanie urządzenia po id z listy kont
        prefs.token = adminToken
        val olaInvite = Remote.adminCreateUser(server.ctx, "ola")
        // Joining stores ola's new token in Prefs, and that token is read just below.
        Remote.join(server.ctx, Invite(server.s.url, olaInvite.code))
        val olaToken = prefs.token
        prefs.token = adminToken
        val ola = Remote.adminUsers(server.ctx).first { it.name == "ola" }
        // ola has joined exactly once, so single() finds that account's only token.
        Remote.adminRevokeDevice(server.ctx, ola.id, ola.tokens.single().id)
        prefs.token = olaToken
        assertEquals("zły token", Api.test(server.ctx))
    }

    @Test
    fun anInviteWorksOnceAndNotAfterItExpires() {
        val prefs = Prefs(server.ctx)
        val adminToken = prefs.token
        val first = Remote.adminCreateUser(server.ctx, "ola")
        // The invite link is the server URL followed by /join# and the code.
        assertEquals("${server.s.url}/join#${first.code}", first.url)
        assertEquals("ola", Remote.join(server.ctx, Invite(server.s.url, first.code)))
        assertThrows(IOException::class.java) { Remote.join(server.ctx, Invite(server.s.url, first.code)) }
        // Joining replaced the stored token with ola's, so the admin token is put back before the
        // admin calls.
        prefs.token = adminToken
        val ola = Remote.adminUsers(server.ctx).first { it.name == "ola" }
        val second = Remote.adminInvite(server.ctx, ola.id)
        // single() below needs the used first invite to be gone from the stub's list.
        val d = AdminRoutes.data(server.s)
        synchronized(d) {
            val i = d.invites.single()
            // The replacement keeps the id, account and code but sets the expiry one millisecond
            // in the past.
            d.invites[0] = AdminRoutes.Invite(i.id, i.userId, i.code, System.currentTimeMillis() - 1)
        }
        assertEquals("zaproszenie wygasło", assertThrows(IOException::class.java) { Remote.join(server.ctx, Invite(server.s.url, second.code)) }.message)
    }

    @Test
    fun inviteLinksAndCodesParseAgainstTheirServer() {
        assertEquals(Invite("http://127.0.0.1:8080", "AB12CD34"), parseInvite("http://127.0.0.1:8080/join#AB12CD34", ""))
        // The server comes from the query string, with the trailing slash dropped.
        assertEquals(Invite("https://h.example", "AB12CD34"), parseInvite("nomtra://join?server=https://h.example/&code=AB12CD34", ""))
        // A bare code is trimmed, its inner space removed and its letters upper-cased, then paired
        // with the fallback server in the second argument.
        assertEquals(Invite("http://s", "AB12CD34"), parseInvite(" ab12 cd34 ", "http://s"))
        // A link with no code after '#' gives null.
        assertEquals(null, parseInvite("http://127.0.0.1:8080/join", ""))
    }

    @Test
    fun teamEventsPageForwardByRevisionAndSkipOwnOnes() {
        val ola = server.s.addUser("ola")
        val me = server.admin
        AdminRoutes.teams(server.s) += Team(7, "Północ").also { it.members[me.id] = "member"; it.members[ola.id] = "admin" }
        // There are 55 events by ola and one by admin; others=1 leaves out the caller's own
        // events.
        repeat(55) { AdminRoutes.event(server.s, 7, ola.id, "Obiekt $it", "shared") }
        AdminRoutes.event(server.s, 7, me.id, "Mój", "shared")
        // The first page holds 50 of ola's 55 events. The returned revision is that of the last
        // event and becomes the next after_rev.
        val (first, rev) = TeamEvents.fetch(server.ctx, "after_rev=0&others=1&limit=50")
        assertEquals(50, first.size)
        assertEquals(first.last().rev, rev)
        val (rest, end) = TeamEvents.fetch(server.ctx, "after_rev=$rev&others=1&limit=50")
        assertEquals((50 until 55).map { "Obiekt $it" }, rest.map { it.place })
        // The end cursor is the server's revision, which is past ola's last event because admin's
        // skipped event was added after it.
        assertEquals(server.s.revision, end)
        assertEquals(emptyList<TeamEvent>(), TeamEvents.fetch(server.ctx, "after_rev=$end&others=1&limit=50").first)
    }

    /**
     * Only the first element of the pair is returned, and the tests compare it with an HTTP
     * status.
     */
    private fun callAs(u: User, method: String, path: String, body: JSONObject? = null) =
        Api.requestAt(server.s.url, server.s.newToken(u), method, path, body?.toString()?.toByteArray()).first

    @Test
    fun aTeammatesChangesOfATeamPlaceAreTeamEventsAndTheHubListsThePlace() {
        val ola = server.s.addUser("ola")
        AdminRoutes.teams(server.s) += Team(7, "Północ").also { it.members[server.admin.id] = "member"; it.members[ola.id] = "member" }
        assertEquals(200, callAs(ola, "POST", "/api/places", JSONObject().put("name", "Sad").put("lat", 54.1).put("lon", 16.2).put("team_id", 7)))
        val id = PlacesRoutes.data(server.s).places.single().id
        // The event text below names only the name and the radius, so the kind sent here is not
        // reported as a change.
        callAs(ola, "POST", "/api/places/$id", JSONObject().put("name", "Stary sad").put("kind", "place").put("radius_m", 120))
        // The admin's team hub shows the team's one place with its new name and ola as the last
        // editor.
        val hub = runBlocking { loadTeams(server.ctx) }.single().places.single()
        assertEquals("Stary sad" to "ola", hub.name to hub.updatedBy)
        callAs(ola, "DELETE", "/api/places/$id")
        // Adding, editing and deleting each produce one team event, listed in revision order.
        assertEquals(listOf("ola dodał(a) obiekt do zespołu – Sad", "ola zmienił(a) nazwę, promień – Stary sad", "ola usunął(-ęła) obiekt – Stary sad"),
            TeamEvents.fetch(server.ctx, "after_rev=0&others=1&limit=50").first.map { "${it.author} ${TeamEvents.text(it)} – ${it.place}" })
    }

    @Test
    fun aTransferMovesTheChosenPlacesWithTheirTasksThenTheRest() {
        val ala = server.s.addUser("ala")
        AdminRoutes.teams(server.s) += Team(7, "Północ").also { it.members[ala.id] = "member" }
        // P0 and P1 are ala's own places, and P2 is in team 7.
        listOf(54.1 to null, 54.2 to null, 54.3 to 7).forEachIndexed { i, (lat, team) ->
            callAs(ala, "POST", "/api/places", JSONObject().put("name", "P$i").put("lat", lat).put("lon", 16.2).put("team_id", team ?: JSONObject.NULL))
        }
        // The listing below gives P0 one task, so this marker at P0's point counts as P0's task.
        callAs(ala, "POST", "/api/markers", JSONObject().put("client_id", "z1").put("lat", 54.1).put("lon", 16.2))
        val list = Remote.adminTransferable(server.ctx, ala.id)
        assertEquals(listOf("P0" to 1, "P1" to 0, "P2" to 0), list.map { it.name to it.tasks })
        assertEquals(listOf(null, null, "Północ"), list.map { it.teamName })
        fun counts(o: JSONObject) = listOf("places", "team_places", "tasks").map { o.optInt(it) }
        // counts reads places, team places and tasks. Moving only P0 moves one place and its task.
        assertEquals(listOf(1, 0, 1), counts(Remote.adminTransfer(server.ctx, ala.id, server.admin.id, listOf(list[0].id))))
        // With no list given, the rest move: P1 as a place and P2 as a team place.
        assertEquals(listOf(1, 1, 0), counts(Remote.adminTransfer(server.ctx, ala.id, server.admin.id)))
        assertEquals(emptyList<TransferPlace>(), Remote.adminTransferable(server.ctx, ala.id))
        // Every stored place now belongs to the admin.
        assertEquals(listOf(server.admin.id), PlacesRoutes.data(server.s).places.map { it.owner }.distinct())
    }
}
