package pl.solrerio.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trwałe ustawienia aplikacji (SharedPreferences). Trzyma adres serwera,
 * identyfikator i token sesji, częstotliwość wysyłki GPS, flagi UI,
 * informację o urządzeniu oraz ostatnie wybory list (zakres dat itp.).
 */
class Prefs(ctx: Context) {
    private val p = ctx.applicationContext.getSharedPreferences("solrerio", Context.MODE_PRIVATE)
    // zapisany stary adres instancji jest zamieniany na domyślny
    var serverUrl: String
        get() = (p.getString("server", DEFAULT_SERVER) ?: "").let {
            if (it.trimEnd('/') == OLD_SERVER) DEFAULT_SERVER else it
        }
        set(v) = p.edit().putString("server", v.trim().trimEnd('/')).apply()
    var userName: String
        get() = p.getString("user_name", "") ?: ""
        set(v) = p.edit().putString("user_name", v).apply()
    // imię i nazwisko (jeśli wpisane) — wyświetla się zamiast logina użytkownika
    var fullName: String
        get() = p.getString("full_name", "") ?: ""
        set(v) = p.edit().putString("full_name", v).apply()
    var avatar: String
        get() = p.getString("avatar", "") ?: ""
        set(v) = p.edit().putString("avatar", v).apply()

    var userId: Int
        get() = p.getInt("user_id", 0)
        set(v) = p.edit().putInt("user_id", v).apply()

    /** Przypominaj o nawigacji dojazdu po kliknięciu w kartę zaplanowanej podróży. Domyślnie włączone. */
    var planNavAsk: Boolean
        get() = p.getBoolean("plan_nav_ask", true)
        set(v) = p.edit().putBoolean("plan_nav_ask", v).apply()
    /** Stałe powiadomienie w trakcie zaplanowanej podróży. Domyślnie włączone. */
    var planOngoing: Boolean
        get() = p.getBoolean("plan_ongoing", true)
        set(v) = p.edit().putBoolean("plan_ongoing", v).apply()

    /** Orientacja mapy zaplanowanej podróży: "north" = północ na górze, "heading" = w stronę jazdy. Domyślnie "heading". */
    var mapOrient: String
        get() = p.getString("map_orient", "heading") ?: "heading"
        set(v) = p.edit().putString("map_orient", v).apply()
    /** Utrzymuj ekran włączony w trakcie nawigowanej podróży z mapą. Domyślnie włączone. */
    var mapKeepOn: Boolean
        get() = p.getBoolean("map_keep_on", true)
        set(v) = p.edit().putBoolean("map_keep_on", v).apply()

    /** Stan podpowiedzi miejsc. */
    var placeHint: Int
        get() = p.getInt("place_hint", 0)
        set(v) = p.edit().putInt("place_hint", v).apply()

    /** Pokazuj na ekranie startowym kartę Pulpitu. Domyślnie wyłączone. */
    var dashboard: Boolean
        get() = p.getBoolean("dashboard", false)
        set(v) = p.edit().putBoolean("dashboard", v).apply()

    /** Pokaż czas reakcji (latency, ms) na górnym pasku. Domyślnie wyłączone. */
    var latencyOnBar: Boolean
        get() = p.getBoolean("latency_on_bar", false)
        set(v) = p.edit().putBoolean("latency_on_bar", v).apply()

    /** Paleta kolorów prędkości na mapie. Pusta = domyślna. */
    var speedPalette: String
        get() = p.getString("speed_pal", "") ?: ""
        set(v) = p.edit().putString("speed_pal", v).apply()

    /** Ikona słońca z godziną wschodu/zachodu przy nazwie lokalizacji. Domyślnie wyłączone. */
    var sunMode: Boolean
        get() = p.getBoolean("sun_mode", false)
        set(v) = p.edit().putBoolean("sun_mode", v).apply()

    /** W statystykach pokaż kafelki notatek. Domyślnie wyłączone. */
    var notesTiles: Boolean
        get() = p.getBoolean("notes_tiles", false)
        set(v) = p.edit().putBoolean("notes_tiles", v).apply()

    /** Profil wysokości przy zaplanowanej podróży. Domyślnie włączony. */
    var elevProfile: Boolean
        get() = p.getBoolean("elev_profile", true)
        set(v) = p.edit().putBoolean("elev_profile", v).apply()

    /** Domyślnie wyłączone. */
    var sunAuto: Boolean
        get() = p.getBoolean("sun_auto", false)
        set(v) = p.edit().putBoolean("sun_auto", v).apply()

    /** Czy zalogowany użytkownik jest administratorem; steruje widocznością elementów admin-only. */
    var isAdmin: Boolean
        get() = p.getBoolean("is_admin", false)
        set(v) = p.edit().putBoolean("is_admin", v).apply()
    /** Domyślnie wyłączone. */
    var odoFromHa: Boolean
        get() = p.getBoolean("odo_from_ha", false)
        set(v) = p.edit().putBoolean("odo_from_ha", v).apply()
    /** Ustawienie elementów admin-only; dla nie-administratora zawsze false. Domyślnie wyłączone. */
    var adminOnly: Boolean
        get() = p.getBoolean("admin_only", false) && isAdmin
        set(v) = p.edit().putBoolean("admin_only", v).apply()
    /** Zablokuj aplikację odciskiem palca/PIN urządzenia przy otwarciu. Domyślnie wyłączone. */
    var biometricLock: Boolean
        get() = p.getBoolean("biometric_lock", false)
        set(v) = p.edit().putBoolean("biometric_lock", v).apply()
    /** Licznik przebiegu przy zegarze podróży. Domyślnie wyłączone. */
    var odometer: Boolean
        get() = p.getBoolean("odometer", false)
        set(v) = p.edit().putBoolean("odometer", v).apply()
    /** Domyślnie włączone. */
    var pv: Boolean
        get() = p.getBoolean("pv", true)
        set(v) = p.edit().putBoolean("pv", v).apply()
    /** Czy serwer ma skonfigurowaną oś czasu — steruje widocznością wejścia "Oś czasu" w nawigacji. */
    var hasTimeline: Boolean
        get() = p.getBoolean("has_timeline", false)
        set(v) = p.edit().putBoolean("has_timeline", v).apply()

    /** Cache listy zespołów użytkownika (JSON). */
    var teamsJson: String
        get() = p.getString("teams", "[]") ?: "[]"
        set(v) = p.edit().putString("teams", v).apply()
    val teams: List<Pair<Int, String>>
        get() = runCatching {
            val a = JSONArray(teamsJson)
            (0 until a.length()).map { val o = a.getJSONObject(it); o.getInt("id") to o.optString("name") }
        }.getOrDefault(emptyList())

    /** Kiedy ostatnio pokazano powiadomienie o aktualizacji instancji. */
    var updateNotified: Long
        get() = p.getLong("update_notified", 0)
        set(v) = p.edit().putLong("update_notified", v).apply()

    /** Wersja instancji z ostatniego udanego sprawdzenia. */
    var serverVersion: String
        get() = p.getString("server_version", "") ?: ""
        set(v) = p.edit().putString("server_version", v).apply()

    /** Kontakt autora instancji. */
    var authorContact: String
        get() = p.getString("author_contact", "") ?: ""
        set(v) = p.edit().putString("author_contact", v).apply()

    var token: String
        get() = p.getString("token", "") ?: ""
        set(v) = p.edit().putString("token", v.trim()).apply()

    /** Odstęp wysyłki w sekundach; zapisywany w zakresie 1–5, domyślnie 2. */
    var intervalSec: Int
        get() = p.getInt("interval", 2)
        set(v) = p.edit().putInt("interval", v.coerceIn(1, 5)).apply()


    /** Powiadomienie wieczorne: "Czy dzisiaj miałeś podróż?". Domyślnie włączone. */
    var eveningHint: Boolean
        get() = p.getBoolean("evening_hint", true)
        set(v) = p.edit().putBoolean("evening_hint", v).apply()

    /** Wysyłaj pozycje tylko po Wi-Fi. */
    var wifiOnly: Boolean
        get() = p.getBoolean("wifi_only", false)
        set(v) = p.edit().putBoolean("wifi_only", v).apply()

    /** Automatyczne rozpoznawanie aktywności. Domyślnie włączone. */
    var autoActivity: Boolean
        get() = p.getBoolean("auto_activity", true)
        set(v) = p.edit().putBoolean("auto_activity", v).apply()

    /** Auto-aktywacja z sygnału Bluetooth samochodu. Domyślnie włączone. */
    var autoBluetooth: Boolean
        get() = p.getBoolean("auto_bt", true)
        set(v) = p.edit().putBoolean("auto_bt", v).apply()

    /** MAC samochodu dla auto-aktywacji Bluetooth. */
    var carMac: String?
        get() = p.getString("car_mac", null)
        set(v) = p.edit().putString("car_mac", v).apply()

    /** Motyw; domyślnie "auto". */
    var theme: String
        get() = p.getString("theme", "auto") ?: "auto"
        set(v) = p.edit().putString("theme", v).apply()
    /** Niestandardowe kolory (JSON). Pusty = brak. */
    var schemeJson: String
        get() = p.getString("scheme", "") ?: ""
        set(v) = p.edit().putString("scheme", v).apply()

    /** Predefiniowana paleta; pusta = neutralna. */
    var palette: String
        get() = p.getString("palette", "") ?: ""
        set(v) = p.edit().putString("palette", v).apply()

    /** Dynamiczne kolory z tapety (Material You). */
    var wallpaperColors: Boolean
        get() = p.getBoolean("wallpaper_colors", false)
        set(v) = p.edit().putBoolean("wallpaper_colors", v).apply()

    /** Krój czcionki; domyślnie dosis. */
    var font: String
        get() = p.getString("font", "dosis") ?: "dosis"
        set(v) = p.edit().putString("font", v).apply()

    /** Kolor ikony/kropki modułu GPS w nagłówku sekcji. */
    var colorGps: Int
        get() = p.getInt("color_gps", 0xFF2A78D6.toInt())
        set(v) = p.edit().putInt("color_gps", v).apply()

    var colorTimeline: Int
        get() = p.getInt("color_tl", 0xFF8E5BD0.toInt())
        set(v) = p.edit().putInt("color_tl", v).apply()

    /** Zakres dat listy podróży; pusty = auto. */
    var tripsPeriod: String
        get() = p.getString("trips_period", "") ?: ""
        set(v) = p.edit().putString("trips_period", v).apply()

    /** Źródło podróży; domyślnie "all". */
    var tripsSource: String
        get() = p.getString("trips_source", "all") ?: "all"
        set(v) = p.edit().putString("trips_source", v).apply()

    /** Filtr kategorii podróży; domyślnie "all". */
    var tripsCategory: String
        get() = p.getString("trips_category", "all") ?: "all"
        set(v) = p.edit().putString("trips_category", v).apply()

    /** Kolejność listy podróży: true = od najstarszej, false = od najnowszej (domyślnie). */
    var tripsOldest: Boolean
        get() = p.getBoolean("trips_oldest", false)
        set(v) = p.edit().putBoolean("trips_oldest", v).apply()

    /** Widok listy podróży. */
    var tripsView: String
        get() = p.getString("trips_view", "") ?: ""
        set(v) = p.edit().putString("trips_view", v).apply()

    /** Źródło km: "gps" = pomiar z trasy (domyślnie). */
    var mileageSource: String
        get() = p.getString("mileage_source", "gps") ?: "gps"
        set(v) = p.edit().putString("mileage_source", v).apply()

    /** Domyślna kategoria wpisów kilometrówki; domyślnie "business". */
    var mileageCategory: String
        get() = p.getString("mileage_category", "business") ?: "business"
        set(v) = p.edit().putString("mileage_category", v).apply()

    /** Automatyczne wysyłanie historii jazd po podróży. Domyślnie włączone. */
    var autoLogUpload: Boolean
        get() = p.getBoolean("auto_log_upload", true)
        set(v) = p.edit().putBoolean("auto_log_upload", v).apply()
    /** Czas ostatniej wysyłki logu. */
    var logSentT: Long
        get() = p.getLong("log_sent_t", 0L)
        set(v) = p.edit().putLong("log_sent_t", v).apply()

    // Preferencje arkusza przebiegu.
    /** Grupowanie grafu przebiegu wg tygodni (true) vs jeden całościowy (false). */
    var mileageWeekly: Boolean
        get() = p.getBoolean("mileage_weekly", false)
        set(v) = p.edit().putBoolean("mileage_weekly", v).apply()
    /** true = rozbij licznik na warianty, false = jedna ogólna linia przebiegu. */
    var mileageGroup: Boolean
        get() = p.getBoolean("mileage_group", true)
        set(v) = p.edit().putBoolean("mileage_group", v).apply()
    /** true = dopełnij luki jazdą poza logiem; false = tylko to, co jest w logu. */
    var mileageFill: Boolean
        get() = p.getBoolean("mileage_fill", true)
        set(v) = p.edit().putBoolean("mileage_fill", v).apply()
    /** Kolejność wpisów przebiegu: "old" = od najstarszych (domyślnie), "new" = od najnowszych. */
    var mileageSort: String
        get() = p.getString("mileage_sort", "old") ?: "old"   // domyślnie od najstarszych
        set(v) = p.edit().putString("mileage_sort", v).apply()

    /** Rejestracja samochodu: obcięta, wielkimi literami. */
    var plate: String
        get() = p.getString("plate", "") ?: ""
        set(v) = p.edit().putString("plate", v.trim().uppercase()).apply()
    /** Wydania aplikacji:
     *  latest_app_code = najnowszy dostępny versionCode,
     *  latest_app_notify = tryb powiadamiania (domyślnie „quiet"),
     *  min_app_code = najniższa akceptowana wersja,
     *  stable_code / beta_code = versionCode kanałów stabilnego i beta. */
    var latestAppCode: Long
        get() = p.getLong("latest_app_code", 0L)
        set(v) = p.edit().putLong("latest_app_code", v).apply()
    var latestAppNotify: String
        get() = p.getString("latest_app_notify", "quiet") ?: "quiet"
        set(v) = p.edit().putString("latest_app_notify", v).apply()
    var minAppCode: Long
        get() = p.getLong("min_app_code", 0L)
        set(v) = p.edit().putLong("min_app_code", v).apply()
    var stableCode: Long
        get() = p.getLong("stable_code", 0L)
        set(v) = p.edit().putLong("stable_code", v).apply()
    var betaCode: Long
        get() = p.getLong("beta_code", 0L)
        set(v) = p.edit().putLong("beta_code", v).apply()

    // Preferencje listy miejsc.
    /** Sortowanie listy miejsc: 'near' = najbliżej (domyślnie). */
    var placesSort: String
        get() = p.getString("places_sort", "near") ?: "near"
        set(v) = p.edit().putString("places_sort", v).apply()
    /** Przypięte miejsca (id). */
    var pinnedPlaces: List<Int>
        get() = (p.getString("pinned_places", "") ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }
        set(v) = p.edit().putString("pinned_places", v.joinToString(",")).apply()
    // automatyczne przypinanie miejsc z zaplanowanej podróży
    var autoPinPlan: Boolean
        get() = p.getBoolean("auto_pin_plan", false)
        set(v) = p.edit().putBoolean("auto_pin_plan", v).apply()
    var autoPinned: List<Int>
        get() = (p.getString("auto_pinned", "") ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }
        set(v) = p.edit().putString("auto_pinned", v.joinToString(",")).apply()

    /** Zawsze pokazuj moje tablice. */
    var platesAlways: Boolean
        get() = p.getBoolean("plates_always", false)
        set(v) = p.edit().putBoolean("plates_always", v).apply()

    var vehicles: List<String>
        get() = (p.getString("vehicles", "") ?: "").split('\n').filter { it.isNotBlank() }
        set(v) = p.edit().putString("vehicles", v.joinToString("\n")).apply()

    /** Domyślna rejestracja w kilometrówce. */
    var mileagePlate: String
        get() = p.getString("mileage_plate", "") ?: ""
        set(v) = p.edit().putString("mileage_plate", v).apply()

    /** Nazwa samochodu do wyświetlenia. */
    var carName: String?
        get() = p.getString("car_name", null)
        set(v) = p.edit().putString("car_name", v).apply()

    /** Przypisanie samochodów do urządzeń BT: klucz → (mac, nazwa, kategoria). */
    var vehicleLinks: Map<String, VehicleLink>
        get() {
            val l = runCatching { JSONObject(p.getString("vehicle_links", "{}") ?: "{}") }.getOrNull() ?: return emptyMap()
            val out = mutableMapOf<String, VehicleLink>()
            l.keys().forEach { mac ->
                val o = l.getJSONObject(mac)
                out[mac] = VehicleLink(o.getString("mac"), o.optString("name"), o.optString("category", "business"))
            }
            return out
        }
        set(v) {
            val o = JSONObject()
            v.forEach { (mac, vl) -> o.put(mac, JSONObject().put("mac", vl.mac).put("name", vl.name).put("category", vl.category)) }
            p.edit().putString("vehicle_links", o.toString()).apply()
        }
    /** Samochód przypięty do danego MAC urządzenia BT (bez rozróżniania wielkości liter) → (klucz, powiązanie), albo null. */
    fun vehicleForMac(mac: String): Pair<String, VehicleLink>? =
        vehicleLinks.entries.firstOrNull { it.value.mac.equals(mac, ignoreCase = true) }
            ?.let { it.key to it.value }
    /** Ostatnio znana rewizja zmian na serwerze (lista miejsc); null, gdy jeszcze żadnej. */
    fun loadPrefsStamp(): Long? = p.getLong("places_stamp", -1L).takeIf { it >= 0 }
    /** Czeka (long-poll) na rewizję nowszą niż [stamp] i ją zapamiętuje; null przy błędzie sieci. */
    fun loadNewStampIfAny(stamp: Long): Long? =
        Api.waitChanges(this, stamp)?.also { p.edit().putLong("places_stamp", it).apply() }
}
