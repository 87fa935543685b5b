/*
 * Stand-in for what the real team server takes from outside sources and from its classifier, as the
 * start's server holds it (Start.kt calls [StartData.seed]; README, "Start"): around the point
 * [LAT], [LON] a weather record with a storm ahead, height samples, an OSM area and a land parcel
 * (PlacesRoutes), a newer release of the app with its notes (AdminRoutes.releases and
 * TeamServer.latestApp*) and its APK (DashRoutes.Data.apk), a maintenance window its operator
 * announced (ShellRoutes.maint), and a team „Północ” (its owner the admin) with the
 * auto-classification rules its classifier proposed, one pair of them in conflict.
 * The parts answer from these stores as from any other data they hold.
 */
package pl.solrerio.stub

import java.io.File
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

object StartData {
    /** The seeded point: a place made here shows the weather, its height, the OSM area and the parcel. */
    const val LAT = 54.2
    const val LON = 16.5

    fun seed(s: TeamServer) {
        val pd = PlacesRoutes.data(s)
        val now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)
        fun hour(h: Long) = now.plusHours(h).truncatedTo(ChronoUnit.HOURS).toLocalTime().toString()
        // pochmurno, od trzeciej godziny burza z ulewą
        val hours = JSONArray((0L..6L).map { h ->
            JSONObject().put("time", hour(h)).put("temp", 21 - h / 2).put("precip_prob", if (h < 3) 20 else 85).put("code", if (h < 3) 2 else 95)
        })
        pd.weather += PlacesRoutes.WeatherRecord(LAT, LON, JSONObject().put("time", now.toString()).put("temp", 21.4).put("feels", 22.0)
            .put("humidity", 78).put("precip", 0.0).put("cloud", 55).put("wind", 14).put("gusts", 38).put("wind_from", "SW")
            .put("radiation", 420).put("code", 2).put("desc", "częściowe zachmurzenie").put("is_day", now.hour in 6..20)
            .put("storm", JSONObject().put("level", 3).put("label", "burza").put("at", hour(3))).put("hours", hours))
        pd.heights += listOf(Triple(LAT, LON, 42.0), Triple(LAT + 0.003, LON - 0.004, 47.5), Triple(LAT + 0.003, LON + 0.004, 44.0),
            Triple(LAT - 0.003, LON - 0.004, 39.5), Triple(LAT - 0.003, LON + 0.004, 37.0))
        fun ring(dLat: Double, dLon: Double) = listOf(doubleArrayOf(LON - dLon, LAT - dLat), doubleArrayOf(LON + dLon, LAT - dLat),
            doubleArrayOf(LON + dLon, LAT + dLat), doubleArrayOf(LON - dLon, LAT + dLat))
        pd.osmAreas += PlacesRoutes.Outline(ring(0.0018, 0.003), JSONObject().put("name", "Łąka pod lasem"))
        pd.parcels += PlacesRoutes.Outline(ring(0.0025, 0.004), JSONObject().put("teryt", "321604_2.0012.112/4").put("parcel", "112/4")
            .put("region", "Żukowo").put("commune", "Sławno").put("county", "sławieński"))

        AdminRoutes.releases(s) += "1.0" to listOf("Przejazdy, kilometrówka i lokalizacje zespołu")
        AdminRoutes.releases(s) += "1.1" to listOf("Alerty burzowe dla lokalizacji", "Wysokość i działki w szczegółach miejsca")
        s.latestAppCode = 2; s.latestAppName = "1.1"; s.latestAppNotify = "normal"
        // its APK: the package that the build makes (build/android.sh), from the work tree where start.sh runs
        DashRoutes.data(s).apk = File("target/aapt/resources.ap_").readBytes()
        // the operator's announced break for the start's first minutes; the pulse answers it, uploads wait for its end
        ShellRoutes.maint(s, 15, "Prace serwisowe na serwerze")

        val team = Team(AdminRoutes.data(s).nextId++, "Północ").also { it.members[s.users.first { u -> u.isAdmin }.id] = "admin" }
        AdminRoutes.teams(s) += team
        fun propose(pattern: String, target: String, priority: Int, theme: String, reason: String) = AdminRoutes.propose(s, team.id, pattern, target,
            priority, "historia jazd", JSONObject().put("theme", theme).put("pattern", pattern.trimEnd('*')).put("reason", reason))
        propose("Orlen*", "business", 2, "paliwo", "9 z 10 jazd służbowych")
        propose("Agro*", "business", 1, "klienci", "14 wizyt z celem „oprysk”")
        propose("Lidl*", "private", 1, "zakupy", "6 jazd po godzinach pracy")
        propose("Lidl*", "business", 1, "zakupy", "4 jazdy w godzinach pracy z fakturą")
    }
}
