/*
 * Stand-in for the team server that the app reaches at Prefs.serverUrl (all /api/... calls,
 * /healthz): plain HTTP on a loopback port (com.sun.net.httpserver), accounts with Bearer tokens,
 * in-memory data, JSON bodies (gzip request bodies unpacked). Not the real server: it does only
 * what the app's calls need, with real work on its own data.
 *
 * Each part of the app adds its endpoints in its own file, next to this one:
 *
 *     object PlacesRoutes {
 *         fun routes(s: TeamServer) {
 *             val places = s.state("places") { mutableListOf<JSONObject>() }   // data of this server
 *             s.get("/api/places") { r -> r.ok(JSONArray(places.filter { ... })) }
 *             s.post("/api/places/{id}") { r -> ...; s.bump(); r.ok(JSONObject()) }
 *         }
 *     }
 *
 * and adds `PlacesRoutes::routes` to PARTS below. Handlers get a [Req] (user, path parameters,
 * query, JSON body) and return a [Resp]; routes are signed in by default (401 without a valid
 * token), `auth = false` opens one, `admin = true` asks for an admin (403). Call [bump] after a
 * change that other phones should see (the long-poll /api/changes answers then). Data another part
 * needs is shared through [state] under a documented key, or through a part's own accessor. A route
 * registered later wins over an earlier one with the same pattern (a test can make a call fail).
 *
 * Start: `main` (see README, "Stand-ins"), or [TeamServer.start] from tests (src/test/.../TestServer.kt).
 */
package pl.solrerio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/** Every part's routes; the core registers them in this order. */
val PARTS: List<(TeamServer) -> Unit> = listOf(
    DataRoutes::routes,
    MileageRoutes::routes,
    AdminRoutes::routes,
    MarkerRoutes::routes,
    NotesRoutes::routes,
    PlacesRoutes::routes,
    ShellRoutes::routes,
    FeedbackRoutes::routes,
    OrtoRoutes::routes,
    PlanRoutes::routes,
    TripRoutes::routes,
    DashRoutes::routes,
)

class User(val id: Int, var name: String, var isAdmin: Boolean = false) {
    var fullName = ""
    var avatar: String? = null
    var disabled = false
}

class Req(
    val method: String, val path: String, val user: User?, val params: Map<String, String>,
    val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray,
) {
    val text: String get() = body.decodeToString()
    fun json(): JSONObject = JSONObject(text)
    fun jsonArray(): JSONArray = JSONArray(text)
    /** The signed-in user (routes with auth = false may have none). */
    val me: User get() = user!!
    fun ok(body: Any = JSONObject()) = Resp(200, body.toString())
    fun error(code: Int, msg: String) = Resp(code, JSONObject().put("error", msg).toString())
}

/** An answer; [bytes] for a binary body (a photo), else the text of [body]. */
class Resp(val code: Int, val body: String, val type: String = "application/json; charset=utf-8", val bytes: ByteArray = body.toByteArray())

class TeamServer(port: Int = 0) {
    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val admin: Boolean, val h: (Req) -> Resp)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = mutableListOf<Route>()
    private val states = HashMap<String, Any>()
    private val lock = Object()
    val users = mutableListOf<User>()
    /** token → user; a user may have several (one per device). */
    val tokens = LinkedHashMap<String, User>()
    /** Change revision of all data; [bump] raises it. */
    @Volatile var revision = 1L; private set
    /** How long /api/changes waits for a new revision before it answers the same one. */
    var changesWaitMs = 25_000L
    /** Newest app build; when set (> 0) every response carries the X-App-Update headers. */
    var latestAppCode = 0L
    var latestAppName = ""
    var latestAppNotify = "quiet"
    /** Extra fields of GET /api/me that other parts add (teams, theme, ...). */
    val meFields = mutableListOf<(User, JSONObject) -> Unit>()

    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "team-server").apply { isDaemon = true } }
        http.createContext("/") { ex -> handle(ex) }
        PARTS.forEach { it(this) }
    }

    fun start(): TeamServer = apply { http.start() }
    fun stop() = http.stop(0)

    fun route(method: String, pattern: String, auth: Boolean = true, admin: Boolean = false, h: (Req) -> Resp) {
        routes += Route(method, pattern.trim('/').split('/'), auth, admin, h)
    }
    fun get(p: String, auth: Boolean = true, admin: Boolean = false, h: (Req) -> Resp) = route("GET", p, auth, admin, h)
    fun post(p: String, auth: Boolean = true, admin: Boolean = false, h: (Req) -> Resp) = route("POST", p, auth, admin, h)
    fun delete(p: String, auth: Boolean = true, admin: Boolean = false, h: (Req) -> Resp) = route("DELETE", p, auth, admin, h)

    /** Data of one part on this server, made on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(key: String, init: () -> T): T = synchronized(states) { states.getOrPut(key, init) as T }

    fun addUser(name: String, admin: Boolean = false): User =
        synchronized(users) { User((users.maxOfOrNull { it.id } ?: 0) + 1, name, admin).also { users += it } }

    fun newToken(u: User): String = UUID.randomUUID().toString().replace("-", "").also { synchronized(tokens) { tokens[it] = u } }

    fun bump() = synchronized(lock) { revision++; lock.notifyAll() }

    /** Waits until the revision differs from [v] or [changesWaitMs] passes; returns the revision. */
    fun awaitChange(v: Long): Long = synchronized(lock) {
        val end = System.currentTimeMillis() + changesWaitMs
        while (revision == v) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        revision
    }

    private fun handle(ex: HttpExchange) {
        val resp = try { dispatch(ex) } catch (e: Exception) {
            Resp(500, JSONObject().put("error", "${e.javaClass.simpleName}: ${e.message}").toString())
        }
        val bytes = resp.bytes
        ex.responseHeaders.add("Content-Type", resp.type)
        if (latestAppCode > 0) ex.responseHeaders.apply {
            add("X-App-Update", latestAppCode.toString()); add("X-App-Update-Name", latestAppName); add("X-App-Update-Notify", latestAppNotify)
        }
        ex.sendResponseHeaders(resp.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Resp {
        val path = ex.requestURI.rawPath.replace(Regex("/+"), "/")
        val segs = path.trim('/').split('/')
        var pathMatched = false
        for (r in routes.asReversed()) {
            val params = match(r.parts, segs) ?: continue
            pathMatched = true
            if (r.method != ex.requestMethod) continue
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val user = token?.let { synchronized(tokens) { tokens[it] } }?.takeIf { !it.disabled }
            if (r.auth && user == null) return Resp(401, JSONObject().put("error", "zły token").toString())
            if (r.admin && user?.isAdmin != true) return Resp(403, JSONObject().put("error", "tylko dla administratora").toString())
            var body = ex.requestBody.use { it.readBytes() }
            if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") body = GZIPInputStream(body.inputStream()).use { it.readBytes() }
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
            return r.h(Req(ex.requestMethod, path, user, params, query(ex.requestURI.rawQuery), headers, body))
        }
        return Resp(if (pathMatched) 405 else 404, JSONObject().put("error", "nie ma: ${ex.requestMethod} $path").toString())
    }

    private fun match(parts: List<String>, segs: List<String>): Map<String, String>? {
        if (parts.size != segs.size) return null
        val out = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{") && p.endsWith("}")) out[p.substring(1, p.length - 1)] = URLDecoder.decode(segs[i], "UTF-8")
            else if (p != segs[i]) return null
        }
        return out
    }

    private fun query(q: String?): Map<String, String> =
        q.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        /** ISO time with offset, as the app parses it. */
        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
        fun ms(iso: String): Long = java.time.OffsetDateTime.parse(iso).toInstant().toEpochMilli()

        /** A server with one admin account ("admin"); its token in [adminToken]. */
        fun withAdmin(port: Int = 0): Pair<TeamServer, String> {
            val s = TeamServer(port)
            return s to s.newToken(s.addUser("admin", admin = true))
        }
    }
}

/** Command: starts the stand-in on a port (first argument, default 8080) and prints its address and the admin's token. */
fun main(args: Array<String>) {
    val (s, token) = TeamServer.withAdmin(args.firstOrNull()?.toInt() ?: 8080)
    s.start()
    println("Team server stand-in: ${s.url}  admin token: $token")
    Thread.currentThread().join()
}
