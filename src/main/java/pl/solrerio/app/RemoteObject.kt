/*
 * Wraps the server's REST API as one singleton of blocking calls: most functions build a path and
 * an optional UTF-8 JSON body, send it through Api.request with a fresh Prefs(ctx), check the
 * status code, then map the JSON reply into model objects or throw. Failures take one of three
 * forms: an IOException with a fixed or server-supplied message, an HttpError carrying the code
 * (through placeCall), or an empty fallback for lookups such as visits, dayNote and shareTargets.
 * Some calls also write local state. refreshMe stores account fields in Prefs and posts UI state
 * to the main thread, places caches places.json and passes the parsed list on, and the vehicle
 * calls update Prefs and the "trips" preferences. vehicles and setVehicles are synchronized on the
 * object, and syncVehicles calls them in that order.
 */
package pl.solrerio.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Wywołania REST serwera. */
object Remote {

    /** Lista jazd (GET /api/sessions) z opcjonalnym zakresem dat i źródłem. */
    fun sessions(
        ctx: Context, from: LocalDate?, to: LocalDate? = null, source: String? = null,
        limit: Int = 2000, archived: Boolean = false, oldestFirst: Boolean = false,
    ): List<RemoteSession> {
        // limit always comes first, so every later parameter can start with '&'. For example,
        // limit 2000 with archived and oldestFirst set gives
        // "/api/sessions?limit=2000&archived=1&order=asc", and dates are added in LocalDate's ISO
        // form.
        val q = StringBuilder("/api/sessions?limit=").append(limit)
        if (archived) q.append("&archived=1")
        if (oldestFirst) q.append("&order=asc")
        if (from != null) q.append("&from=").append(from)
        if (to != null) q.append("&to=").append(to)
        if (source != null) q.append("&source=").append(source)
        val (code, body) = Api.request(Prefs(ctx), "GET", q.toString(), null)
        // A 401 maps to the bad-token message. Every other non-200 code becomes "HTTP <code>", and
        // the body is not read.
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
        // The reply must be a top-level JSON array. Elements are mapped in server order through
        // toRemoteSession, and an empty array gives an empty list.
        val arr = JSONArray(body)
        return (0 until arr.length()).map { arr.getJSONObject(it).toRemoteSession() }
    }

    /** Podsumowanie miesiąca dzień po dniu (GET /api/calendar). */
    fun calendar(ctx: Context, month: YearMonth, source: String?, category: String): CalendarMonth {
        // With no source the fragment is an empty string, so the query has no source parameter at
        // all.
        val src = source?.let { "&source=$it" } ?: ""
        // YearMonth prints in year-month form, which is the month parameter. category is passed
        // through as given.
        val (code, body) = Api.request(
            Prefs(ctx), "GET", "/api/calendar?month=$month&category=$category$src", null
        )
        // 404 is checked before the generic branch, so a server without this endpoint gets the
        // update-the-server message instead of "HTTP 404".
        if (code == 404) throw IOException("serwer jeszcze tego nie obsługuje – zaktualizuj serwer")
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
        val o = JSONObject(body)
        // A missing "days" array becomes empty, which gives a month whose day map is empty but
        // whose totals are still read.
        val arr = o.optJSONArray("days") ?: JSONArray()
        // Each day entry is keyed by its parsed date. If two entries share a day, associateBy
        // keeps the later one. Missing numbers follow org.json defaults: NaN for optDouble and 0
        // for optInt and optLong.
        val days = (0 until arr.length()).map { i ->
            val d = arr.getJSONObject(i)
            CalendarDay(
                LocalDate.parse(d.getString("day")), d.optDouble("km"), d.optInt("trips"),
                d.optLong("drive_s"), d.optDouble("business_km"), d.optDouble("private_km"),
            )
        }.associateBy { it.day }
        // Month totals come from the reply's own fields and are not summed from the day entries. A
        // missing total_km or max_km gives NaN, and missing counters give 0.
        return CalendarMonth(
            month, days, o.optDouble("total_km"), o.optInt("trips"),
            o.optInt("days_driven"), o.optDouble("max_km"),
        )
    }

    /** Usunięcie jazdy; 404 (już jej nie ma) nie jest błędem. */
    fun delete(ctx: Context, id: String) {
        // The id is URL-encoded so characters such as '/' or spaces stay inside one path segment,
        // for example "a/b" becomes "a%2Fb".
        val (code, _) = Api.request(
            Prefs(ctx), "DELETE", "/api/sessions/" + URLEncoder.encode(id, "UTF-8"), null
        )
        // 404 counts as success, so deleting a trip that is already gone, or deleting it twice,
        // does not throw.
        if (code != 200 && code != 404) throw IOException(if (code == 401) "zły token" else "HTTP $code")
    }

    /**
     * Sets or clears the archived flag of one trip. The body is built by a string template, and a
     * Kotlin Boolean prints as true or false, so it reads {"archived":true} or {"archived":false}.
     */
    fun archive(ctx: Context, id: String, archived: Boolean) {
        val body = "{\"archived\":$archived}".toByteArray(Charsets.UTF_8)
        val (code, _) = Api.request(
            Prefs(ctx), "POST", "/api/sessions/${URLEncoder.encode(id, "UTF-8")}/archive", body
        )
        // Only 200 is accepted here. A 201 or other 2xx still throws.
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
    }

    /** Szczegóły jazdy: sesja, użyte drogi i ślad. */
    fun detail(ctx: Context, id: String): SessionDetail {
        // Loads one trip with its road usage and GPS track, using the same encoded-id path as
        // delete.
        val (code, body) = Api.request(
            Prefs(ctx), "GET", "/api/sessions/" + URLEncoder.encode(id, "UTF-8"), null
        )
        // Here 404 gets its own "not on server" message, and 401 falls into the generic "HTTP
        // <code>" text.
        if (code != 200) throw IOException(if (code == 404) "jazdy nie ma na serwerze" else "HTTP $code")
        val o = JSONObject(body)
        // A missing "roads" or "track" array becomes empty, so a trip without them still returns
        // with empty lists.
        val roads = o.optJSONArray("roads") ?: JSONArray()
        val track = o.optJSONArray("track") ?: JSONArray()
        // Each track point is a JSON array of three values. The first is read leniently and
        // becomes NaN when missing or non-numeric, while the second and third use getDouble and
        // throw JSONException if absent.
        val pts = (0 until track.length()).map { i ->
            val p = track.getJSONArray(i)
            TrackPt(p.optDouble(0, Double.NaN), p.getDouble(1), p.getDouble(2))
        }
        // "session" is required: getJSONObject throws if the reply lacks it, so no SessionDetail
        // is built.
        val session = o.getJSONObject("session").toRemoteSession()
        val uses = (0 until roads.length()).map { i ->
            val r = roads.getJSONObject(i)
            // Each road's "ref" is required and goes through displayRef. A missing "km" gives NaN.
            RoadUse(displayRef(r.getString("ref")), r.optDouble("km"))
        }
        return SessionDetail(session, uses, pts)
    }

    /** Parametry zapytania kilometrówki (bez "?"). */
    fun mileageQuery(
        month: String, source: String, plate: String, category: String,
        fill: Boolean, group: Boolean,
    ): String =
        "month=$month&source=$source&category=$category&fill=${if (fill) 1 else 0}" +
            "&group=${if (group) 1 else 0}&plate=${URLEncoder.encode(plate, "UTF-8")}"

    /** Kilometrówka miesiąca (GET /api/mileage). */
    fun mileage(
        ctx: Context, month: String, source: String, plate: String, category: String,
        fill: Boolean, group: Boolean,
    ): MileageReport {
        // The query comes from mileageQuery, where fill and group become 1 or 0 and only the plate
        // is URL-encoded. For example, fill=true and group=false give "&fill=1&group=0".
        val (code, body) = Api.request(
            Prefs(ctx), "GET",
            "/api/mileage?" + mileageQuery(month, source, plate, category, fill, group), null
        )
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
        val o = JSONObject(body)
        // A reply without "rows" yields a report with an empty row list.
        val arr = o.optJSONArray("rows") ?: JSONArray()
        // A row needs "id", "date", "start_time" and "end_time", and getString throws without
        // them. The rest falls back: last_id to id, segments and legs to 1, category to
        // "business", gps_km to 0.0.
        val rows = (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            // Without an "ids" array, the row's own id becomes a one-element list. For example, id
            // "s1" with no ids gives ["s1"].
            val ids = r.optJSONArray("ids")
            MileageRow(
                r.getString("id"),
                r.optString("last_id", r.getString("id")),
                if (ids == null) listOf(r.getString("id"))
                else (0 until ids.length()).map { ids.getString(it) },
                r.optInt("segments", 1),
                r.getString("date"), r.getString("start_time"), r.getString("end_time"),
                r.optString("from"), r.optString("to"), r.optString("source"),
                r.optString("category", "business"),
                dbl(r, "odo_start"), dbl(r, "odo_end"), dbl(r, "odo_km"),
                r.optDouble("gps_km", 0.0),
                r.optString("odo_start_src"), r.optString("odo_end_src"),
                r.optString("route"), r.optInt("legs", 1), r.optBoolean("incomplete"),
                r.optJSONArray("days")?.let { d ->
                    (0 until d.length()).map { k ->
                        val x = d.getJSONObject(k)
                        // Each per-day split becomes a (day, km) pair. A missing km becomes 0.0
                        // instead of NaN, and a missing day becomes an empty string.
                        x.optString("day") to x.optDouble("km", 0.0)
                    }
                } ?: emptyList(),
                r.optJSONArray("joins")?.let { j ->
                    (0 until j.length()).map { j.getString(it) }
                } ?: emptyList(),
                r.optString("end_date").takeIf { it.isNotBlank() },
            )
        }
        // "month" is required. Blank first_month or last_month becomes null, is_main defaults to
        // true, and the odo/gps sums default to 0.0.
        return MileageReport(
            o.getString("month"), rows,
            o.optDouble("odo_km", 0.0), o.optDouble("gps_km", 0.0),
            o.optInt("odo_missing"), o.optInt("odo_estimated"),
            dbl(o, "odo_first"), dbl(o, "odo_last"),
            o.optBoolean("ha_enabled"),
            o.optDouble("cmp_odo_km", 0.0), o.optDouble("cmp_gps_km", 0.0),
            o.optInt("cmp_rows"), o.optBoolean("grouped"), o.optInt("bases"),
            o.optString("plate"), strings(o.optJSONArray("plates")),
            o.optBoolean("is_main", true),
            o.optString("first_month").takeIf { it.isNotBlank() },
            o.optString("last_month").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Sends the end reading as a whole number under "end" to the same odometer endpoint that
     * setOdometer uses.
     */
    fun setOdometerEnd(ctx: Context, id: String, km: Long) {
        val body = JSONObject().put("end", km).toString().toByteArray(Charsets.UTF_8)
        val (code, _) = Api.request(
            Prefs(ctx), "POST", "/api/sessions/${URLEncoder.encode(id, "UTF-8")}/odometer", body
        )
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
    }

    /**
     * Replaces one trip's category. The value is sent as given, so the server decides which names
     * it accepts.
     */
    fun setCategory(ctx: Context, id: String, category: String) {
        val body = JSONObject().put("category", category).toString().toByteArray(Charsets.UTF_8)
        val (code, _) = Api.request(
            Prefs(ctx), "POST", "/api/sessions/${URLEncoder.encode(id, "UTF-8")}/category", body
        )
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
    }

    /** Cele wizyt miesiąca: (dzień, miejsce) → cel; błąd → pusta mapa. */
    fun visits(ctx: Context, month: String): Map<Pair<String, String>, String> {
        // Any non-200 gives an empty map, so a failed call looks like a month with no visits. A
        // 200 reply that is not a JSON array still throws.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/visits?month=$month", null)
        if (code != 200) return emptyMap()
        // Entries are keyed by the (day, place) pair. If two entries share a pair, associate keeps
        // the last purpose.
        val arr = JSONArray(body)
        return (0 until arr.length()).associate { i ->
            val o = arr.getJSONObject(i)
            (o.optString("day") to o.optString("place")) to o.optString("purpose")
        }
    }

    /** Uwaga do dnia (szukana w uwagach całego miesiąca); błąd → "". */
    fun dayNote(ctx: Context, day: String): String {
        // day.take(7) cuts an ISO day such as "yyyy-MM-dd" to its "yyyy-MM" month. The whole
        // month's notes are fetched and then searched locally.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/daynotes?month=${day.take(7)}", null)
        // A failed request returns "", which is the same result as a day without a note.
        if (code != 200) return ""
        val arr = JSONArray(body)
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .firstOrNull { it.optString("day") == day }?.optString("note") ?: ""
    }

    /**
     * Saves one day's note as {"day":…,"note":…}. The error message carries a notes prefix so the
     * caller can tell it from other failures.
     */
    fun saveDayNote(ctx: Context, day: String, note: String) {
        val body = JSONObject().put("day", day).put("note", note).toString().toByteArray(Charsets.UTF_8)
        val (code, _) = Api.request(Prefs(ctx), "POST", "/api/daynotes", body)
        if (code != 200) throw IOException("uwagi: HTTP $code")
    }

    /**
     * Stores the purpose for one (day, place) pair, the same pair that visits() uses as its key.
     */
    fun saveVisit(ctx: Context, day: String, place: String, purpose: String) {
        val body = JSONObject().put("day", day).put("place", place).put("purpose", purpose)
            .toString().toByteArray(Charsets.UTF_8)
        val (code, _) = Api.request(Prefs(ctx), "POST", "/api/visits", body)
        if (code != 200) throw IOException("cel wizyty: HTTP $code")
    }

    /** Ustawia pole licznika jazdy; km=null wysyła JSON null. */
    fun setOdometer(ctx: Context, id: String, field: String, km: Double?) {
        // The caller picks the JSON key. A null km is written as JSONObject.NULL, so the key is
        // still present with a null value and does not disappear from the body.
        val body = JSONObject().put(field, km ?: JSONObject.NULL).toString().toByteArray(Charsets.UTF_8)
        val (code, _) = Api.request(
            Prefs(ctx), "POST", "/api/sessions/${URLEncoder.encode(id, "UTF-8")}/odometer", body
        )
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
    }

    /** Zapis schematu kolorów konta; null wysyła "null". */
    fun setTheme(ctx: Context, s: AccountScheme?) {
        // A null scheme sends the literal body "null", and a present scheme sends its JSON object.
        val body = (s?.json()?.toString() ?: "null").toByteArray(Charsets.UTF_8)
        val (code, _) = Api.request(Prefs(ctx), "POST", "/api/me/theme", body)
        if (code != 200) throw IOException("HTTP $code")
    }

    /** Odświeża dane konta w Prefs i stan UI, potem wersję serwera i miejsca (bez przerywania na ich błędach). */
    fun refreshMe(ctx: Context) {
        // The account request must succeed, and on failure nothing in Prefs or the UI is touched.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/me", null)
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
        val o = JSONObject(body)
        // A second Prefs instance receives all account fields, and the later version request
        // reuses it.
        val prefs = Prefs(ctx)
        prefs.userName = o.optString("name")
        prefs.fullName = o.optString("full_name")
        // A JSON null avatar is turned into "" explicitly, because org.json's optString returns
        // the text "null" for a null value.
        prefs.avatar = if (o.isNull("avatar")) "" else o.optString("avatar")
        prefs.userId = o.optInt("id")
        prefs.isAdmin = o.optBoolean("is_admin")
        prefs.odometer = o.optBoolean("odometer")
        prefs.hasTimeline = o.optBoolean("has_timeline")
        // pv defaults to true when the server omits it. admin, odometer and timeline flags default
        // to false.
        prefs.pv = o.optBoolean("pv", true)
        // Teams are kept as serialized JSON text. A missing array is stored as "[]".
        prefs.teamsJson = (o.optJSONArray("teams") ?: JSONArray()).toString()
        val scheme = AccountScheme.parse(o.optJSONObject("theme"))
        // The new scheme is compared with the stored one as serialized text, and an absent theme
        // counts as "". Prefs and UiState are written only when the text differs, so an unchanged
        // theme causes no UI update.
        val schemeChanged = (scheme?.json()?.toString() ?: "") != prefs.schemeJson
        if (schemeChanged) prefs.schemeJson = scheme?.json()?.toString() ?: ""
        // Avatar and pv are copied into locals before the lambda is built, so the UI receives the
        // values from this refresh even if it runs later on the main thread.
        val avatar = prefs.avatar.takeIf { it.isNotBlank() }
        val pv = prefs.pv
        // stan UI zmieniany tylko na wątku głównym
        val apply: () -> Unit = {
            AvatarState.mine = avatar
            PvState.on = pv
            if (schemeChanged) {
                UiState.scheme = scheme
                UiState.schemeSet = true
            }
        }
        // If the call is already on the main looper, the UI update runs inline. Otherwise it is
        // posted and runs after this function has moved on.
        if (Looper.myLooper() == Looper.getMainLooper()) apply()
        else Handler(Looper.getMainLooper()).post { apply() }
        // A version failure is swallowed. A non-200 leaves the stored version and contact
        // unchanged.
        runCatching {
            val (vc, vb) = Api.request(prefs, "GET", "/api/version", null)
            if (vc == 200) {
                val v = JSONObject(vb)
                prefs.serverVersion = v.optString("version")
                prefs.authorContact = v.optString("contact")
            }
        }
        // Refreshes places, and with them the local caches and visit data. Any error is dropped,
        // so refreshMe still returns normally.
        runCatching { places(ctx) }
    }

    /** POST /api/join z kodem zaproszenia. Rzuca IOException z komunikatem serwera. */
    fun join(ctx: Context, inv: Invite): String {
        // Builds a device label from manufacturer and model, trimmed so an empty part leaves no
        // stray space.
        val dev = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val body = JSONObject().put("code", inv.code).put("device", dev)
            .toString().toByteArray(Charsets.UTF_8)
        // The join request goes to the invite's own server and not the stored one, because the
        // device holds no token for it yet.
        val (code, res) = Api.requestAt(inv.server, null, "POST", "/api/join", body)
        // The reply is parsed leniently, so an error page that is not JSON still leads to "HTTP
        // <code>" and not a parse exception.
        val j = runCatching { JSONObject(res) }.getOrNull()
        if (code != 200)
            // The server's "error" text is preferred when it is non-blank.
            throw IOException(j?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        val u = j!!.getJSONObject("user")
        // Server URL, token, name and admin flag are taken from the invite and its reply. The
        // stored name is then returned.
        val prefs = Prefs(ctx).apply {
            // serwer ten, z którego przyszło zaproszenie
            serverUrl = inv.server
            token = j.getString("token")
            userName = u.optString("name")
            isAdmin = u.optBoolean("is_admin")
        }
        return prefs.userName
    }

    // --- miejsca użytkownika: cache, pobranie, auto-kategoryzacja ---

    fun cachedPlaces(ctx: Context): List<UserPlace>? = runCatching {
        val f = File(ctx.filesDir, "places.json")
        parsePlaces(f.readText())
    }.getOrNull()

    @Volatile
    private var wxCache: Pair<Long, Map<Int, Triple<Int, Boolean, Int>>>? = null

    /** Bieżąca pogoda na znanych miejscach (code, is_day, storm).
     *  Cache 15 min. Błąd → IOException. */
    fun placesWeather(ctx: Context): Map<Int, Triple<Int, Boolean, Int>> {
        val c = wxCache
        // 15 * 60_000 is 900000 ms. A cache stored 10 minutes ago is returned as is, and one
        // stored 16 minutes ago triggers a new request. Two callers past expiry can both fetch,
        // and the later write wins.
        if (c != null && System.currentTimeMillis() - c.first < 15 * 60_000)
            return c.second
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/weather/places", null)
        // Failures are not cached, so the next call tries again.
        if (code != 200) throw IOException("HTTP $code")
        val arr = JSONArray(body)
        // LinkedHashMap keeps the server's order. A repeated place_id overwrites the earlier
        // entry.
        val wx = LinkedHashMap<Int, Triple<Int, Boolean, Int>>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // The triple holds weather code, day flag and storm value. is_day defaults to true,
            // and the two numbers default to 0.
            wx[o.getInt("place_id")] = Triple(
                o.optInt("code"), o.optBoolean("is_day", true), o.optInt("storm")
            )
        }
        wxCache = System.currentTimeMillis() to wx
        return wx
    }

    fun places(ctx: Context): List<UserPlace> {
        // Fetches the full place list. It becomes the source for the file cache, FarmAreas,
        // DocPlaces and the follow-up refreshes below.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/places", null)
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
        // The raw body is written to places.json before parsing, so cachedPlaces later reads
        // exactly what the server sent. A failed write is ignored.
        runCatching { File(ctx.filesDir, "places.json").writeText(body) }
        val list = parsePlaces(body)
        // FarmAreas and DocPlaces receive the parsed list only after the parse has succeeded.
        FarmAreas.save(ctx, list)
        DocPlaces.save(ctx, list)
        // błąd odświeżenia celów i wizyt nie przerywa pobrania miejsc
        runCatching { Purposes.refresh(ctx); VisitStore.flush(ctx) }
        return list
    }

    /**
     * Shared by places() and cachedPlaces(), so a fresh reply and the cached file decode the same
     * way.
     */
    private fun parsePlaces(body: String): List<UserPlace> {
        val arr = JSONArray(body)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // id is required. Defaults apply otherwise: kind "place", radius 300 m, margin 0.
            // stay_from and stay_to are cut to their first 10 characters. team_id and category_id
            // become null when absent or JSON null, because optInt would give 0. A "null" text
            // colour becomes "", and a NaN offroad_m becomes 0.0.
            UserPlace(
                id = o.getInt("id"), name = o.optString("name"),
                kind = o.optString("kind", "place"),
                lat = o.optDouble("lat"), lon = o.optDouble("lon"),
                radiusM = o.optInt("radius_m", 300),
                marginM = o.optInt("margin_m", 0),
                stayFrom = str(o, "stay_from")?.take(10),
                stayTo = str(o, "stay_to")?.take(10),
                elevM = intOrNull(o, "elev_m"),
                elevMin = intOrNull(o, "elev_min"),
                elevMax = intOrNull(o, "elev_max"),
                visits = o.optInt("visits"), lastVisit = parseTime(str(o, "last_visit")),
                markersTodo = o.optInt("markers_todo"),
                area = o.optJSONArray("area")?.let { a ->
                    (0 until a.length()).map { k -> doubleArrayOf(a.getJSONArray(k).getDouble(0), a.getJSONArray(k).getDouble(1)) }
                },
                areaHa = dbl(o, "area_ha"), perimeterM = dbl(o, "perimeter_m"),
                photos = o.optInt("photos"), sharedBy = str(o, "shared_by"),
                teamId = if (o.isNull("team_id") || !o.has("team_id")) null else o.optInt("team_id"),
                teamName = str(o, "team_name"), teamBy = str(o, "team_by"),
                teamAdmin = o.optBoolean("team_admin"), teamMine = o.optBoolean("team_mine"),
                note = o.optString("note"),
                categoryId = if (o.isNull("category_id") || !o.has("category_id")) null else o.optInt("category_id"),
                category = str(o, "category")?.takeIf { it.isNotBlank() },
                ownColor = o.optString("own_color").takeIf { it != "null" } ?: "",
                readOnly = o.optBoolean("read_only"),
                canEdit = o.optBoolean("can_edit", true),
                zone = o.optJSONArray("zone")?.let { z ->
                    (0 until z.length()).map { k -> doubleArrayOf(z.getJSONArray(k).getDouble(0), z.getJSONArray(k).getDouble(1)) }
                },
                sharedTo = str(o, "shared_to")?.takeIf { it.isNotBlank() },
                noShare = o.optBoolean("no_share"),
                color = o.optString("color").takeIf { it != "null" } ?: "",
                offroadM = o.optDouble("offroad_m", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            )
        }
    }

    /** Działki miejsca (GET /api/places/{id}/parcels).
     *  Błąd → IOException z komunikatem serwera. */
    fun placeParcels(ctx: Context, placeId: Int): List<Parcel> {
        // Loads the parcel list for one place, following the same status and error pattern as
        // elevation and weather.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/places/$placeId/parcels", null)
        if (code != 200)
            // The error text comes from the JSON body when it parses and is non-blank; otherwise
            // "HTTP <code>" is used.
            throw IOException(
                runCatching { JSONObject(body).optString("error") }
                    .getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code"
            )
        // The server field "parcel" is stored as number. Missing text fields become "", and pin
        // defaults to false.
        val arr = JSONArray(body)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Parcel(
                teryt = o.optString("teryt"),
                number = o.optString("parcel"),
                region = o.optString("region"),
                commune = o.optString("commune"),
                county = o.optString("county"),
                pin = o.optBoolean("pin"),
            )
        }
    }

    /** Dziennik zmian (GET /api/changelog) – surowa odpowiedź. */
    fun changelog(ctx: Context): String {
        // Returns the changelog body untouched for the caller to parse.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/changelog", null)
        if (code != 200)
            // Here 401 gets a "log in again" text, unlike the bad-token text used elsewhere.
            throw IOException(if (code == 401) "zaloguj się ponownie" else "HTTP $code")
        return body
    }

    /** Wysokość npm z serwera (GET /api/elevation). Rzuca IOException. */
    fun elevation(ctx: Context, lat: Double, lon: Double): Double {
        // Coordinates are inserted with Kotlin's Double.toString, which does not depend on the
        // device locale, so the decimal point is always a dot.
        val (code, body) = Api.request(
            Prefs(ctx), "GET", "/api/elevation?lat=$lat&lon=$lon", null
        )
        if (code != 200)
            throw IOException(
                runCatching { JSONObject(body).optString("error") }
                    .getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code"
            )
        // The height is read from "m" with getDouble, so a 200 reply without it throws.
        return JSONObject(body).getDouble("m")
    }

    /** Pogoda (GET /api/weather): bieżące warunki, prognoza godzinowa
     *  i ocena burz. Błąd → IOException. */
    fun weather(ctx: Context, lat: Double, lon: Double): Weather {
        val (code, body) = Api.request(
            Prefs(ctx), "GET", "/api/weather?lat=$lat&lon=$lon", null
        )
        if (code != 200)
            throw IOException(
                runCatching { JSONObject(body).optString("error") }
                    .getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code"
            )
        val o = JSONObject(body)
        // A missing storm object becomes empty, which gives level 0 and the default label "brak".
        val st = o.optJSONObject("storm") ?: JSONObject()
        // A missing "hours" array gives an empty hourly forecast.
        val arr = o.optJSONArray("hours") ?: JSONArray()
        return Weather(
            time = o.optString("time"),
            temp = dbl(o, "temp"), feels = dbl(o, "feels"),
            humidity = dbl(o, "humidity"), precip = dbl(o, "precip"),
            cloud = dbl(o, "cloud"), wind = dbl(o, "wind"),
            gusts = dbl(o, "gusts"), windFrom = o.optString("wind_from"),
            radiation = dbl(o, "radiation"), code = o.optInt("code"),
            desc = o.optString("desc"),
            isDay = o.optBoolean("is_day", true),
            stormLevel = st.optInt("level"),
            stormLabel = st.optString("label", "brak"),
            stormAt = str(st, "at")?.takeIf { it.isNotBlank() },
            hours = (0 until arr.length()).map { i ->
                val h = arr.getJSONObject(i)
                // Each hourly entry keeps only time, temperature, precipitation probability and
                // code. Missing numbers go through dbl, and a missing code becomes 0.
                WeatherHour(
                    time = h.optString("time"), temp = dbl(h, "temp"),
                    precipProb = dbl(h, "precip_prob"), code = h.optInt("code"),
                )
            },
        )
    }

    /** Markery użytkownika; placeId=null → wszystkie, placeId=X →
     *  tylko tego miejsca, outside=true → te poza wszystkimi miejscami. */
    fun markers(ctx: Context, placeId: Int? = null, outside: Boolean = false): List<Marker> {
        // outside is checked first, so outside=true wins even when placeId is set. For example,
        // placeId 7 with outside=true gives "?place_id=none".
        val q = when {
            outside -> "?place_id=none"
            placeId != null -> "?place_id=$placeId"
            else -> ""
        }
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/markers$q", null)
        // Non-200 throws, and 401 gets the bad-token text.
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
        val arr = JSONArray(body)
        // Each array element is handed to Marker.fromJson in server order.
        return (0 until arr.length()).map { Marker.fromJson(arr.getJSONObject(it)) }
    }

    /**
     * Sends the marker's own JSON. placeCall accepts 200 or 201 and throws HttpError otherwise.
     */
    fun upsertMarker(ctx: Context, m: Marker) =
        placeCall(ctx, "POST", "/api/markers", m.toJson())

    /**
     * Deletes by the marker's client-side id, which is placed into the path as given.
     */
    fun deleteMarker(ctx: Context, clientId: String) =
        placeCall(ctx, "DELETE", "/api/markers/$clientId", null)

    /** Ustawienia prywatności konta. */
    data class Privacy(val hideSpeed: Boolean, val trackDays: Int?, val purged: Int)

    /** GET /api/me/privacy – ustawienia prywatności konta. */
    fun privacy(ctx: Context): Privacy {
        // 404 means the server lacks the privacy endpoint and gets the update message.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/me/privacy", null)
        if (code != 200)
            throw IOException(if (code == 404) "serwer jeszcze tego nie obsługuje – zaktualizuj serwer"
                else "HTTP $code")
        val o = JSONObject(body)
        // A null track_days stays null and does not become 0. Missing hide_speed and purged give
        // false and 0.
        return Privacy(
            o.optBoolean("hide_speed"),
            if (o.isNull("track_days")) null else o.optInt("track_days"),
            o.optInt("purged"),
        )
    }

    /** POST /api/me/privacy; trackDays=null wysyła JSON null. */
    fun setPrivacy(ctx: Context, hideSpeed: Boolean, trackDays: Int?) =
        placeCall(ctx, "POST", "/api/me/privacy", JSONObject()
            .put("hide_speed", hideSpeed)
            .put("track_days", trackDays ?: JSONObject.NULL))

    /** Usunięcie konta (POST /api/me/delete) z tekstem potwierdzenia. */
    fun deleteAccount(ctx: Context, confirm: String) =
        placeCall(ctx, "POST", "/api/me/delete", JSONObject().put("confirm", confirm))

    /**
     * Shared helper for calls whose result is only success or failure. It accepts 200 and 201 and
     * throws HttpError with the code, so callers can branch on the status. Kotlin's toByteArray()
     * with no argument encodes UTF-8.
     */
    private fun placeCall(ctx: Context, method: String, path: String, body: JSONObject?) {
        val bytes = body?.toString()?.toByteArray()
        val (code, resp) = Api.request(Prefs(ctx), method, path, bytes)
        if (code !in 200..201)
            throw HttpError(code,
                runCatching { JSONObject(resp).optString("error") }
                    .getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code")
    }

    /** Utworzenie miejsca (POST /api/places). Bez [area] – koło [radiusM] m
     *  wokół (lat,lon). [color] pusty = nie wysyłany. share_to idzie tylko przy
     *  [share] == true i niepustej liście [shareTo]. Rzuca HttpError. */
    fun createPlace(
        ctx: Context, name: String, kind: String, lat: Double, lon: Double,
        radiusM: Int, categoryId: Int? = null, color: String = "",
        stayFrom: String? = null, stayTo: String? = null,
        area: List<DoubleArray>? = null,
        marginM: Int? = null,
        teamId: Int? = null,
        share: Boolean? = null,
        shareTo: List<Int> = emptyList(),
    ) {
        // Name, kind, centre and radius are always sent. The optional fields below are added only
        // when they are set.
        val body = JSONObject().put("name", name).put("kind", kind)
            .put("lat", lat).put("lon", lon).put("radius_m", radiusM)
        if (area != null)
            // Each area point becomes a two-element [p[0], p[1]] array, and any further elements
            // of a DoubleArray are ignored.
            body.put("area", JSONArray().apply {
                area.forEach { p -> put(JSONArray().put(p[0]).put(p[1])) }
            })
        marginM?.let { body.put("margin_m", it) }
        categoryId?.let { body.put("category_id", it) }
        // A blank colour is left out, so the server applies its own choice.
        if (color.isNotBlank()) body.put("color", color)
        stayFrom?.let { body.put("stay_from", it) }
        stayTo?.let { body.put("stay_to", it) }
        teamId?.let { body.put("team_id", it) }
        // share=false is sent as false, while share=null leaves the key out.
        share?.let { body.put("share", it) }
        // share_to is added only when share is true and the list is non-empty. For example,
        // share=true with [3,5] sends "share_to":[3,5], while share=false with the same list sends
        // only "share":false.
        if (share == true) body.also { if (shareTo.isNotEmpty())
            body.put("share_to", JSONArray(shareTo)) }
        placeCall(ctx, "POST", "/api/places", body)
    }

    /** Możliwi odbiorcy udostępnienia miejsca: pary (id, nazwa);
     *  błąd → pusta lista. */
    fun shareTargets(ctx: Context): List<Pair<Int, String>> {
        // Any non-200 gives an empty list, the same result as having no possible recipients.
        val (code, resp) = Api.request(Prefs(ctx), "GET", "/api/place-share-targets", null)
        if (code != 200) return emptyList()
        val arr = JSONArray(resp)
        // Each entry becomes (id, name). Missing values give 0 and "".
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it); o.optInt("id") to o.optString("name")
        }
    }

    /** Łączenie wierszy kilometrówki (POST /api/mileage/join); undo cofa połączenie. */
    fun mileageJoin(ctx: Context, id: String, undo: Boolean = false) {
        // Sends {"id":…,"undo":…}. undo=false joins the rows, and undo=true reverses a join for
        // the same id.
        val (code, resp) = Api.request(Prefs(ctx), "POST", "/api/mileage/join",
            JSONObject().put("id", id).put("undo", undo).toString().toByteArray())
        // The server's error text is used when present; otherwise "HTTP <code>".
        if (code != 200) {
            val e = runCatching { JSONObject(resp).optString("error") }.getOrNull()
            throw IOException(e?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        }
    }

    /** Kontur OSM (ring lat/lon) obszaru pod podanym punktem albo null
     *  (błąd, brak konturu lub mniej niż 4 punkty). */
    fun osmAreaAt(ctx: Context, lat: Double, lon: Double): OsmArea? {
        // Coordinates are formatted with six decimals under Locale.US, so the decimal separator is
        // a dot on any device. For example, 52.1234567 becomes "52.123457".
        val (code, body) = Api.request(Prefs(ctx), "GET",
            "/api/osm-area?lat=${"%.6f".format(Locale.US, lat)}" +
            "&lon=${"%.6f".format(Locale.US, lon)}", null)
        if (code != 200) return null
        // A body that is not JSON gives null and not an exception, like the other failure cases
        // here.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val ring = o.optJSONArray("ring") ?: return null
        // Each ring point must be a two-number array. A malformed point throws JSONException
        // instead of returning null.
        val pts = (0 until ring.length()).map {
            val p = ring.getJSONArray(it); doubleArrayOf(p.getDouble(0), p.getDouble(1))
        }
        // Rings with fewer than four points are rejected, so three points return null and four or
        // more are kept.
        if (pts.size < 4) return null
        // A JSON null or blank name becomes null. A missing area_m2 becomes 0.0.
        return OsmArea(pts,
            if (o.isNull("name")) null else o.optString("name").takeIf { it.isNotBlank() },
            o.optDouble("area_m2", 0.0))
    }

    /** Okno pobytu miejsca (stay_from/stay_to). */
    fun setStay(ctx: Context, id: Int, from: String, to: String) =
        placeCall(ctx, "POST", "/api/places/$id", JSONObject()
            .put("stay_from", from)
            .put("stay_to", to))

    /** Edycja miejsca: nazwa, rodzaj, promień (co najmniej 2 m).
     *  [lat]+[lon] przesuwają pinezkę, [area] ustawia obwód,
     *  [clearArea] go zdejmuje, [marginM] to bufor wokół obwodu.
     *  Null = pole bez zmian. Rzuca HttpError. */
    fun updatePlace(
        ctx: Context, id: Int, name: String, kind: String, radiusM: Int,
        lat: Double? = null, lon: Double? = null,
        area: List<DoubleArray>? = null, clearArea: Boolean = false,
        marginM: Int? = null,
    ) {
        // Name, kind and radius are always sent. The radius is raised to at least 2, so 0 or 1
        // becomes 2 and 50 stays 50.
        val body = JSONObject().put("name", name).put("kind", kind)
            .put("radius_m", radiusM.coerceAtLeast(2))
        marginM?.let { body.put("margin_m", it) }
        // The pin moves only when both coordinates are given. A lone lat or lon is ignored.
        if (lat != null && lon != null) body.put("lat", lat).put("lon", lon)
        if (area != null)
            body.put("area", JSONArray().apply {
                area.forEach { p -> put(JSONArray().put(p[0]).put(p[1])) }
            })
        // clear_area is sent only when true. Otherwise the key is absent and the outline stays as
        // it is.
        if (clearArea) body.put("clear_area", true)
        placeCall(ctx, "POST", "/api/places/$id", body)
    }

    /** Grupy zaimportowanych jazd. Serwer bez endpointu (404)
     *  daje komunikat o potrzebie aktualizacji. */
    fun imports(ctx: Context): List<ImportGroup> {
        // Lists imported trip groups, with 404 mapped to the update-the-server message.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/imports", null)
        if (code != 200) throw IOException(
            if (code == 404) "serwer jeszcze tego nie obsługuje – zaktualizuj serwer"
            else "HTTP $code")
        val arr = JSONArray(body)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Each group keeps kind, name, count and km, which defaults to 0.0. first and last are
            // parsed with parseTime.
            ImportGroup(o.optString("kind"), o.optString("name"), o.optInt("count"),
                o.optDouble("km", 0.0), parseTime(str(o, "first")),
                parseTime(str(o, "last")))
        }
    }

    /** Usuń całą grupę. Zwraca liczbę usuniętych pozycji ("deleted"). */
    fun deleteImport(ctx: Context, g: ImportGroup): Int {
        // The name is sent only for kind "file". Other kinds are deleted by kind alone.
        val body = JSONObject().put("kind", g.kind)
            .apply { if (g.kind == "file") put("name", g.name) }
        val (code, resp) = Api.request(Prefs(ctx), "POST", "/api/imports/delete",
            body.toString().toByteArray())
        if (code != 200) {
            val err = runCatching { JSONObject(resp).optString("error") }.getOrNull()
            // Non-200 throws HttpError with the server's error text or "HTTP <code>".
            throw HttpError(code, err?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        }
        // Returns the server's "deleted" count, which is 0 when the field is missing.
        return JSONObject(resp).optInt("deleted")
    }

    /** Członkowie zespołu [teamId] jako pary (user_id, nazwa);
     *  pozycje z id ≤ 0 pominięte. */
    fun teamMembers(ctx: Context, teamId: Int): List<Pair<Int, String>> {
        // Reads the full team list from /api/teams and searches it locally for the team.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/teams", null)
        if (code != 200) throw IOException("HTTP $code")
        val teams = JSONArray(body)
        for (i in 0 until teams.length()) {
            val t = teams.getJSONObject(i)
            // The first team whose id matches is used. If none matches, the loop ends and an empty
            // list is returned.
            if (t.optInt("id") != teamId) continue
            val mm = t.optJSONArray("members") ?: JSONArray()
            return (0 until mm.length()).map { k ->
                val o = mm.getJSONObject(k)
                // A missing user_id reads as 0 through optInt and is removed by the filter, as is
                // any negative id.
                o.optInt("user_id") to o.optString("name")
            }.filter { it.first > 0 }
        }
        return emptyList()
    }

    // --- kategorie miejsc (kolor/filtry/koszyki) ---

    /** Kategorie + kolory rodzajów (farm/place/home). Serwer bez
     *  endpointu (404) daje komunikat zamiast awarii. */
    fun categories(ctx: Context): Pair<List<PlaceCategory>, Map<String, String>> {
        // 404 gives the update message; other failures give "HTTP <code>".
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/categories", null)
        if (code != 200) throw IOException(
            if (code == 404) "serwer jeszcze tego nie obsługuje – zaktualizuj serwer"
            else "HTTP $code")
        val j = JSONObject(body)
        val arr = j.optJSONArray("categories") ?: JSONArray()
        val cats = (0 until arr.length()).map {
            val c = arr.getJSONObject(it)
            // Defaults: colour "#7b61ff", kind "place", mine true. can_delete falls back to the
            // mine value, so a category not marked mine is not deletable unless the server says
            // so.
            PlaceCategory(c.getInt("id"), c.optString("name"),
                c.optString("color", "#7b61ff"), c.optInt("places"),
                c.optString("kind", "place"),
                c.optBoolean("mine", true),
                c.optString("owner"),
                c.optBoolean("can_delete", c.optBoolean("mine", true)))
        }
        // A missing kind_colors object leaves every kind on its fallback colour.
        val kc = j.optJSONObject("kind_colors") ?: JSONObject()
        // Exactly the three kinds farm, place and home are returned. Each takes the server colour,
        // otherwise KIND_DEFAULT_COLORS, otherwise "#7b61ff". Any other key in kind_colors is
        // ignored.
        val kinds = listOf("farm", "place", "home").associateWith { k ->
            kc.optString(k, KIND_DEFAULT_COLORS[k] ?: "#7b61ff")
        }
        return cats to kinds
    }

    /**
     * Creates a category with name, colour and kind, which defaults to "place". It throws
     * HttpError on failure.
     */
    fun createCategory(ctx: Context, name: String, color: String,
                       kind: String = "place") =
        placeCall(ctx, "POST", "/api/categories", JSONObject()
            .put("name", name).put("color", color).put("kind", kind))

    /**
     * Renames or recolours a category. kind is sent only when non-null, so the stored kind stays
     * as it is by default.
     */
    fun updateCategory(ctx: Context, id: Int, name: String, color: String,
                       kind: String? = null) =
        placeCall(ctx, "POST", "/api/categories/$id",
            JSONObject().put("name", name).put("color", color)
                .apply { if (kind != null) put("kind", kind) })

    /**
     * Deletes a category by id. It throws HttpError on a non-2xx reply.
     */
    fun deleteCategory(ctx: Context, id: Int) =
        placeCall(ctx, "DELETE", "/api/categories/$id", null)

    /**
     * The kind itself is the JSON key, for example {"farm":"#aabbcc"}.
     */
    fun setKindColor(ctx: Context, kind: String, color: String) =
        placeCall(ctx, "POST", "/api/categories/kinds", JSONObject().put(kind, color))

    /** Styl miejsca: kategoria (null wysyła JSON null) i własny kolor. */
    fun setPlaceStyle(ctx: Context, placeId: Int, categoryId: Int?, color: String) =
        placeCall(ctx, "POST", "/api/places/$placeId/style",
            JSONObject().put("category_id", categoryId ?: JSONObject.NULL)
                .put("color", color).put("keep_kind", true))

    // --- tablice rejestracyjne ---

    // One call on the list at a time, so a list fetched before a save is not stored over the saved one.
    @Synchronized
    fun vehicles(ctx: Context): List<String> {
        // Reads the plate list together with the offday_private flag from the same reply.
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/vehicles", null)
        if (code != 200) throw IOException(if (code == 401) "zły token" else "HTTP $code")
        val j = JSONObject(body)
        // offday_private przychodzi w tej samej odpowiedzi co tablice; trzymane lokalnie
        offdayStore(ctx).edit()
            .putBoolean("offday_private", j.optBoolean("offday_private", true)).apply()
        // The plate list replaces Prefs.vehicles before it is returned.
        val list = strings(j.optJSONArray("plates"))
        Prefs(ctx).vehicles = list
        return list
    }

    /** Lokalne prefs "trips" z ustawieniem offday_private. */
    private fun offdayStore(ctx: Context): SharedPreferences = ctx.getSharedPreferences("trips", 0)
    /**
     * Gives true when the flag has never been stored, which matches the default used when reading
     * the server reply.
     */
    fun offdayPrivate(ctx: Context): Boolean =
        offdayStore(ctx).getBoolean("offday_private", true)

    /** Zapis offday_private na serwerze, a po sukcesie lokalnie. */
    fun setOffdayPrivate(ctx: Context, on: Boolean) {
        // Sends only offday_private to the vehicles endpoint, without a plates list.
        val (code, resp) = Api.request(Prefs(ctx), "POST", "/api/vehicles",
            JSONObject().put("offday_private", on).toString().toByteArray())
        if (code != 200) {
            val e = runCatching { JSONObject(resp).optString("error") }.getOrNull()
            throw IOException(e?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        }
        // Written locally only after the server accepted it. A failed call leaves the old local
        // value.
        offdayStore(ctx).edit().putBoolean("offday_private", on).apply()
    }

    /** Pobiera tablice z serwera. Gdy serwer nie ma żadnej, a lokalnie
     *  jest stara [Prefs.plate], wysyła ją na serwer. Stare lokalne
     *  powiązanie carMac przenosi na pierwszą tablicę. */
    fun syncVehicles(ctx: Context): List<String> {
        // Moves the legacy single plate and the car link into the server-side list.
        val prefs = Prefs(ctx)
        // vehicles and setVehicles are synchronized, but this function is not, so another thread
        // can run between the two calls.
        var list = vehicles(ctx)
        val old = prefs.plate
        // Uploads the old local plate only when the server has none. For example, an empty server
        // list with old plate "X" sends ["X"] and continues with the server's answer.
        if (list.isEmpty() && old.isNotBlank()) list = setVehicles(ctx, listOf(old))
        // stara lokalna tablica czyszczona po synchronizacji
        if (old.isNotBlank()) prefs.plate = ""
        // stare powiązanie carMac → pierwsza tablica z serwera
        prefs.carMac?.let { mac ->
            if (list.isNotEmpty() && prefs.vehicleLinks.isEmpty()) {
                // The link is moved only if the server has at least one plate and no links exist
                // yet. The first plate gets the MAC, the car name or "", and category "business",
                // and both legacy fields are then cleared. With an empty list the legacy link
                // stays for a later sync.
                prefs.vehicleLinks = mapOf(
                    list.first() to VehicleLink(mac, prefs.carName ?: "", "business"))
                prefs.carMac = null
                prefs.carName = null
            }
        }
        return list
    }

    /**
     * Shares the object lock with vehicles, so a list fetch cannot run while a save is in
     * progress.
     */
    @Synchronized
    fun setVehicles(ctx: Context, plates: List<String>): List<String> {
        val prefs = Prefs(ctx)
        val body = JSONObject().put("plates", JSONArray(plates)).toString().toByteArray()
        val (code, resp) = Api.request(prefs, "POST", "/api/vehicles", body)
        // The reply is parsed before the status check, so a failure can still report the server's
        // error text.
        val err = runCatching { JSONObject(resp) }.getOrNull()
        if (code != 200) throw IOException(err?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        // The list the server returns, and not the list sent, is stored and returned.
        val list = strings(err!!.optJSONArray("plates"))
        Prefs(ctx).vehicles = list
        return list
    }

    /** Tablice z serwera (z synchronizacją starych lokalnych) jako Result. */
    fun fetchPlates(ctx: Context): Result<List<String>> = runCatching { syncVehicles(ctx) }
    /** Zapis listy tablic (pierwsza = auto główne); Result z listą, którą zwrócił serwer. */
    fun pushPlates(ctx: Context, plates: List<String>): Result<List<String>> = runCatching { setVehicles(ctx, plates) }

    /**
     * Assigns one plate to several trips in a single request.
     */
    fun setPlate(ctx: Context, ids: List<String>, plate: String) =
        call(ctx, "POST", "/api/sessions/plate", JSONObject().put("ids", JSONArray(ids)).put("plate", plate))

    /**
     * Like placeCall, but throws IOException and not HttpError. 401 maps to the bad-token text
     * when the server gives no error message.
     */
    private fun call(ctx: Context, method: String, path: String, body: JSONObject?) {
        val prefs = Prefs(ctx)
        val bytes = body?.toString()?.toByteArray()
        val (code, resp) = Api.request(prefs, method, path, bytes)
        if (code !in 200..201) throw IOException(
            runCatching { JSONObject(resp).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() } ?: (if (code == 401) "zły token" else "HTTP $code"))
    }

    /**
     * Deletes a place by id. It throws HttpError on a non-2xx reply.
     */
    fun deletePlace(ctx: Context, id: Int) =
        placeCall(ctx, "DELETE", "/api/places/$id", null)

    /** Świeża lista miejsc z serwera razem z jej kopiami w telefonie (places.json, DocPlaces, farmy). */
    fun refreshPlaces(ctx: Context) { places(ctx) }

    /** Uwagi miejsca (POST /api/places/{id} {note}). Rzuca HttpError. */
    fun setPlaceNote(ctx: Context, id: Int, note: String) =
        placeCall(ctx, "POST", "/api/places/$id", JSONObject().put("note", note))

    /** Blokada zmian – tylko do odczytu ({read_only}). */
    fun setPlaceLock(ctx: Context, id: Int, on: Boolean) =
        placeCall(ctx, "POST", "/api/places/$id", JSONObject().put("read_only", on))

    /** Udostępnianie miejsca; wyłączenie oznacza je „nie udostępniaj” ({no_share}). */
    fun setPlaceShare(ctx: Context, id: Int, on: Boolean) =
        placeCall(ctx, "POST", "/api/places/$id", JSONObject().put("no_share", !on))

    /** Zespół miejsca ({team_id}); null zabiera miejsce z zespołu. */
    fun setPlaceTeam(ctx: Context, id: Int, teamId: Int?) =
        placeCall(ctx, "POST", "/api/places/$id", JSONObject().put("team_id", teamId ?: JSONObject.NULL))

    // --- admin: zarządzanie użytkownikami ---

    fun adminUsers(ctx: Context): List<AdminUser> {
        // 403 maps to the admin-only message. Other codes give "HTTP <code>".
        val (code, body) = Api.request(Prefs(ctx), "GET", "/api/admin/users", null)
        if (code != 200) throw IOException(if (code == 403) "tylko dla administratora" else "HTTP $code")
        val arr = JSONArray(body)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // id is required. Nested invites, apps, tokens and mileage_of lists fall back to
            // empty. pv defaults to true, and a missing app version shows as "?".
            AdminUser(o.getInt("id"), o.optString("name"), o.optBoolean("is_admin"),
                o.optBoolean("disabled"), o.optInt("sessions"), o.optDouble("km", 0.0),
                parseTime(str(o, "last_drive")), parseTime(str(o, "last_seen")),
                o.optInt("devices"),
                o.optInt("open_invites"),
                o.optJSONArray("invites")?.let { a ->
                    (0 until a.length()).map { i ->
                        val io = a.getJSONObject(i)
                        OpenInvite(io.getInt("id"), str(io, "code"), str(io, "url"),
                            parseTime(str(io, "expires_at")))
                    }
                } ?: emptyList(),
                o.optJSONArray("apps")?.let { a ->
                    (0 until a.length()).map { i ->
                        val io = a.getJSONObject(i)
                        DeviceApp(str(io, "version") ?: "?", io.optInt("code"),
                            io.optBoolean("outdated"))
                    }
                } ?: emptyList(),
                o.optBoolean("ha_odometer"), o.optBoolean("ha_default"),
                o.optBoolean("ha_enabled"), o.optBoolean("pv", true),
                o.optBoolean("shared_farms"),
                o.optInt("shared_count"), o.optInt("my_farms"),
                o.optJSONArray("tokens")?.let { a ->
                    (0 until a.length()).map { i ->
                        val to = a.getJSONObject(i)
                        UserDevice(to.optString("id"), str(to, "device") ?: "",
                            parseTime(str(to, "last_used")),
                            parseTime(str(to, "created_at")), str(to, "version"),
                            to.optBoolean("outdated"),
                            to.optBoolean("browser"))
                    }
                } ?: emptyList(),
                o.optJSONArray("mileage_of")?.let { a ->
                    (0 until a.length()).map { a.getInt(it) }
                } ?: emptyList(),
                o.optBoolean("owner"),
                o.optBoolean("me"),
                parseTime(str(o, "archived_at")),
                str(o, "avatar"))
        }
    }

    /**
     * Shared by adminCreateUser and adminInvite. It accepts 200 or 201 and prefers the server's
     * error text on failure. "code" and "url" are required on success.
     */
    private fun inviteFrom(code: Int, body: String): InviteInfo {
        val j = runCatching { JSONObject(body) }.getOrNull()
        if (code != 200 && code != 201) throw IOException(j?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        return InviteInfo(j!!.optString("name"), j.getString("code"), j.getString("url"), parseTime(str(j, "expires_at")))
    }

    /**
     * Creates a user by name and returns the invite that the server generates for it.
     */
    fun adminCreateUser(ctx: Context, name: String): InviteInfo {
        val (c, b) = Api.request(Prefs(ctx), "POST", "/api/admin/users",
            JSONObject().put("name", name).toString().toByteArray())
        return inviteFrom(c, b)
    }

    /**
     * Issues a new invite for an existing user, sending an empty body.
     */
    fun adminInvite(ctx: Context, id: Int): InviteInfo {
        val (c, b) = Api.request(Prefs(ctx), "POST", "/api/admin/users/$id/invite", ByteArray(0))
        return inviteFrom(c, b)
    }
    /** Wyłączenie lub włączenie konta (admin). */
    fun adminDisable(ctx: Context, id: Int, disabled: Boolean) {
        // Sends {"disabled":…}, so the same call switches the account off and on.
        val (code, resp) = Api.request(Prefs(ctx), "POST",
            "/api/admin/users/$id/disable",
            JSONObject().put("disabled", disabled).toString().toByteArray())
        if (code != 200) throw IOException(runCatching {
            JSONObject(resp).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code")
    }

    /**
     * Removes one open invite by its id.
     */
    fun adminDeleteInvite(ctx: Context, id: Int) =
        call(ctx, "DELETE", "/api/admin/invites/$id", null)

    /**
     * Deletes the account without purge=1. Compare adminPurgeUser.
     */
    fun adminDeleteUser(ctx: Context, id: Int) =
        call(ctx, "DELETE", "/api/admin/users/$id", null)

    /** Usunięcie użytkownika z purge=1. */
    fun adminPurgeUser(ctx: Context, id: Int) =
        call(ctx, "DELETE", "/api/admin/users/$id?purge=1", null)

    /** Przekazanie miejsc innej osobie (admin). `places`=null → bez listy miejsc w żądaniu. */
    fun adminTransfer(ctx: Context, id: Int, to: Int,
                      places: List<Int>? = null): JSONObject {
        // places is omitted when null, and an empty list is sent as [].
        val body = JSONObject().put("to", to)
        if (places != null) body.put("places", JSONArray(places))
        val (code, resp) = Api.request(Prefs(ctx), "POST",
            "/api/admin/users/$id/transfer", body.toString().toByteArray())
        // A 200 reply that is not JSON returns an empty object instead of throwing.
        val j = runCatching { JSONObject(resp) }.getOrNull()
        if (code != 200) throw IOException(
            j?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        return j ?: JSONObject()
    }

    /** Zapis ustawień użytkownika (admin); zwraca odpowiedź serwera. */
    fun adminSettings(ctx: Context, id: Int, body: JSONObject): JSONObject {
        // The caller's object is sent as it is. The reply is returned for the caller to read.
        val (code, resp) = Api.request(Prefs(ctx), "POST",
            "/api/admin/users/$id/settings", body.toString().toByteArray())
        val j = runCatching { JSONObject(resp) }.getOrNull()
        if (code != 200) throw IOException(
            j?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        return j ?: JSONObject()
    }

    /** Miejsca użytkownika, które można przekazać (admin). */
    fun adminTransferable(ctx: Context, id: Int): List<TransferPlace> {
        // Lists the places this user could hand over, with the server's error text on failure.
        val (code, resp) = Api.request(Prefs(ctx), "GET",
            "/api/admin/users/$id/transferable", null)
        if (code != 200) throw IOException(
            runCatching { JSONObject(resp).optString("error") }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        val arr = JSONArray(resp)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A null team_name stays null. Missing numbers give 0.
            TransferPlace(
                o.optInt("id"), o.optString("name"), o.optString("kind"),
                o.optBoolean("team"),
                if (o.isNull("team_name")) null else o.optString("team_name"),
                o.optInt("tasks")
            )
        }
    }

    /**
     * Grants or revokes the admin role.
     */
    fun adminSetAdmin(ctx: Context, id: Int, admin: Boolean) =
        call(ctx, "POST", "/api/admin/users/$id/admin", JSONObject().put("admin", admin))

    /**
     * Revokes one device token of the user. dev is placed into the path without encoding.
     */
    fun adminRevokeDevice(ctx: Context, id: Int, dev: String) =
        call(ctx, "DELETE", "/api/admin/users/$id/devices/$dev", null)

    // --- teams (admin) ---

    fun adminTeams(ctx: Context): List<AdminTeam> {
        // Uses the same /api/teams endpoint as teamMembers, but keeps every team and every member.
        val (code, resp) = Api.request(Prefs(ctx), "GET", "/api/teams", null)
        if (code != 200) throw IOException("HTTP $code")
        val arr = JSONArray(resp)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val mm = o.optJSONArray("members") ?: JSONArray()
            AdminTeam(
                o.getInt("id"), o.optString("name"),
                (0 until mm.length()).map { j ->
                    val m = mm.getJSONObject(j)
                    // role defaults to "member", and a JSON null avatar becomes null. user_id and
                    // the team id are required.
                    AdminTeamMember(m.getInt("user_id"), m.optString("name"),
                        m.optString("role", "member"), m.optBoolean("disabled"),
                        if (m.isNull("avatar")) null else m.optString("avatar"))
                },
                o.optJSONArray("places")?.length() ?: 0
            )
        }
    }

    /**
     * Creates a team by name through call, which throws IOException on failure.
     */
    fun teamCreate(ctx: Context, name: String) =
        call(ctx, "POST", "/api/teams", JSONObject().put("name", name))

    /**
     * Renames a team through call, which throws IOException on failure.
     */
    fun teamRename(ctx: Context, id: Int, name: String) =
        call(ctx, "POST", "/api/teams/$id", JSONObject().put("name", name))

    /**
     * Deletes a team through call, which throws IOException on failure.
     */
    fun teamDelete(ctx: Context, id: Int) =
        call(ctx, "DELETE", "/api/teams/$id", null)

    /**
     * Adds or updates one member with the given role.
     */
    fun teamSetMember(ctx: Context, team: Int, user: Int, role: String) =
        call(ctx, "POST", "/api/teams/$team/members",
            JSONObject().put("user_id", user).put("role", role))

    /**
     * Removes one member from a team.
     */
    fun teamRemoveMember(ctx: Context, team: Int, user: Int) =
        call(ctx, "DELETE", "/api/teams/$team/members/$user", null)

    /** Skład zespołu `id` = `members` (id kont): brakujących dodaje jako członków, pozostałych usuwa. */
    fun adminTeam(ctx: Context, team: JSONObject) {
        // The team object must have "id" and a "members" array of account ids. getInt and
        // getJSONArray throw otherwise.
        val id = team.getInt("id")
        val a = team.getJSONArray("members")
        val want = (0 until a.length()).map { a.getInt(it) }
        // If the team is not in the list, have is empty and every wanted id is added. Existing
        // members that stay keep their role. For example, want [1,2,3] and have [2,4] add 1 and 3
        // and remove 4, with all additions before removals. Each change is a separate request, so
        // a failure partway leaves earlier changes in place.
        val have = adminTeams(ctx).firstOrNull { it.id == id }?.members?.map { it.userId } ?: emptyList()
        (want - have.toSet()).forEach { teamSetMember(ctx, id, it, "member") }
        (have - want.toSet()).forEach { teamRemoveMember(ctx, id, it) }
    }

    /** Nowe hasło konta (logowanie na stronie serwera). */
    fun adminSetPassword(ctx: Context, id: Int, password: String) =
        call(ctx, "POST", "/api/admin/users/$id/password", JSONObject().put("password", password))

    /** Zespoły z regułami auto-klasyfikacji: zatwierdzone, proponowane i ostrzeżenia. */
    fun adminAutoRules(ctx: Context): AdminBundle {
        // 403 maps to the admin-only message.
        val (code, resp) = Api.request(Prefs(ctx), "GET", "/api/admin/auto-rules", null)
        if (code != 200) throw IOException(if (code == 403) "tylko dla administratora" else "HTTP $code")
        // A null array gives length 0, so the a!! inside the lambda is never reached for null.
        fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
        // Rule id is required. Priority may be null, and evidence is built only when the object is
        // present.
        fun rules(a: JSONArray?) = objects(a).map { r ->
            AdminBundle.Rule(r.getInt("id"), r.optString("pattern"), r.optString("target"), r.intOrNull("priority"), r.str("source"),
                r.optJSONObject("evidence")?.let { AdminBundle.Evidence(it.str("theme"), it.str("pattern"), it.str("reason")) })
        }
        // Builds each team with its members, approved rules, proposed rules and warnings. Missing
        // arrays become empty lists.
        return AdminBundle(objects(JSONObject(resp).optJSONArray("teams")).map { t ->
            AdminBundle.Team(t.getInt("id"), t.optString("name"),
                objects(t.optJSONArray("members")).map { m ->
                    AdminTeamMember(m.getInt("user_id"), m.optString("name"), m.optString("role", "member"), m.optBoolean("disabled"), m.str("avatar"))
                },
                rules(t.optJSONArray("rules")), rules(t.optJSONArray("proposed_rules")),
                objects(t.optJSONArray("warnings")).map { AdminBundle.Warning(it.optString("pattern"), it.optString("message")) })
        })
    }

    /**
     * Approves one proposed rule of a team, sending no body.
     */
    fun adminApproveAutoRule(ctx: Context, team: Int, rule: Int) =
        call(ctx, "POST", "/api/admin/auto-rules/$team/$rule/approve", null)

    /**
     * Rejects one proposed rule of a team, sending no body.
     */
    fun adminRejectAutoRule(ctx: Context, team: Int, rule: Int) =
        call(ctx, "POST", "/api/admin/auto-rules/$team/$rule/reject", null)

    /**
     * Renames the user and throws IOException with the server's error text or "HTTP <code>".
     */
    fun adminRename(ctx: Context, id: Int, name: String) {
        val (code, resp) = Api.request(Prefs(ctx), "POST", "/api/admin/users/$id/rename",
            JSONObject().put("name", name).toString().toByteArray())
        if (code != 200) throw IOException(runCatching { JSONObject(resp).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code")
    }

    // --- kosz ---

    /** Zawartość kosza + liczba dni retencji. */
    fun trashList(ctx: Context): Pair<Int, List<TrashItem>> {
        // Reads trash items together with the retention period.
        val (code, resp) = Api.request(Prefs(ctx), "GET", "/api/trash", null)
        if (code != 200) throw IOException("HTTP $code")
        val j = JSONObject(resp)
        val arr = j.optJSONArray("items") ?: JSONArray()
        // Retention defaults to 30 days and is the first element of the returned pair.
        val retention = j.optInt("days", 30)
        return retention to (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Each item keeps kind, id, title, subtitle and days_left, which defaults to 0.
            TrashItem(o.optString("kind"), o.optString("id"), o.optString("title"),
                o.optString("subtitle"), o.optInt("days_left", 0))
        }
    }

    /**
     * Restores one item identified by kind and id.
     */
    fun trashRestore(ctx: Context, kind: String, id: String) =
        call(ctx, "POST", "/api/trash/restore",
            JSONObject().put("kind", kind).put("id", id))

    /**
     * kind and id are each URL-encoded because they form two path segments.
     */
    fun trashPurge(ctx: Context, kind: String, id: String) =
        call(ctx, "DELETE",
            "/api/trash/${java.net.URLEncoder.encode(kind, "UTF-8")}/" +
            "${java.net.URLEncoder.encode(id, "UTF-8")}", null)

    /**
     * Empties the whole trash with one DELETE.
     */
    fun trashEmpty(ctx: Context) = call(ctx, "DELETE", "/api/trash", null)

    /** Adres strony serwera z kolorami śladów (gps, tl); token idzie
     *  we `#fragmencie`, którego serwer nie dostaje w żądaniu. */
    fun pageUrl(ctx: Context, path: String): String {
        // Builds a server page address that carries the track colours and the login token.
        val p = Prefs(ctx)
        // If the path already has a query, the colour parameters are joined with '&', otherwise
        // with '?'. For example, "/map" becomes "/map?gps=…&tl=…" and "/map?x=1" becomes
        // "/map?x=1&gps=…&tl=…".
        val sep = if ('?' in path) '&' else '?'
        val view = "gps=${rgbHex(p.colorGps)}&tl=${rgbHex(p.colorTimeline)}"
        // The token is URL-encoded and placed after '#', so it stays in the browser address.
        return p.serverUrl + path + sep + view + "#token=" +
            java.net.URLEncoder.encode(p.token, "UTF-8")
    }
}
