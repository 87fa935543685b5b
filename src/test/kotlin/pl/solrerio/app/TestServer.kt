package pl.solrerio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import pl.solrerio.stub.OrtoRoutes
import pl.solrerio.stub.TeamServer
import pl.solrerio.stub.User

/**
 * JUnit rule for Robolectric tests: before each test starts the team-server stand-in on a free
 * loopback port with one admin account, points the app's Prefs at it with that admin's token and
 * opens a fresh local database; after the test stops the server.
 *
 *     @get:Rule val server = TestServer()
 *     server.s          // the TeamServer (users, tokens, parts' data: DataRoutes.trips(server.s) ...)
 *     server.signIn("ala")   // a new account; the app now uses its token
 */
class TestServer : ExternalResource() {
    lateinit var s: TeamServer
    lateinit var admin: User
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        val (server, token) = TeamServer.withAdmin()
        s = server.start()
        admin = s.tokens.getValue(token)
        Prefs(ctx).apply { serverUrl = s.url; this.token = token; userName = admin.name; isAdmin = true }
        Api.appCtx = ctx.applicationContext
        System.setProperty("solrerio.orto", OrtoRoutes.base(s))   // offline maps' tiles from the stand-in
        freshDb(ctx)
        // a fresh phone: no GPS fixes left by an earlier test
        (RecentFixes::class.java.getDeclaredField("fixes").apply { isAccessible = true }.get(RecentFixes) as MutableCollection<*>).clear()
    }

    override fun after() {
        s.stop()
        Api.appCtx = null
    }

    /** A new account on the server, signed in on the phone (Prefs token and name). */
    fun signIn(name: String, admin: Boolean = false): User {
        val u = s.addUser(name, admin)
        Prefs(ctx).apply { token = s.newToken(u); userName = name; isAdmin = admin }
        return u
    }
}

/** Db keeps one helper per process; this gives a test its own database. App's recovery thread
 *  sweeps trips started before the process, so it ends first and leaves a test's old-dated trips. */
fun freshDb(ctx: Context): Db {
    Thread.getAllStackTraces().keys.filter { it.name == "recover" }.forEach { it.join() }
    Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return Db.get(ctx)
}
