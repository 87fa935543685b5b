/*
 * Polish-locale helpers that turn epoch milliseconds, metres, speeds and second counts into
 * display text. They also map trip trigger and source codes to labels, sort by Polish collation,
 * choose plural forms and name compass points. Times use the device zone read once when the file
 * loads.
 */
package pl.solrerio.app

import java.text.Collator
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

val PL = Locale.forLanguageTag("pl")
private val fmtZone = ZoneId.systemDefault()
private val dayFmt = DateTimeFormatter.ofPattern("EEE d.MM", PL)
private val dateFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", PL)
private val timeFmt = DateTimeFormatter.ofPattern("HH:mm", PL)

fun fmtDay(ms: Long): String = dayFmt.format(Instant.ofEpochMilli(ms).atZone(fmtZone))
fun fmtDate(ms: Long): String = dateFmt.format(Instant.ofEpochMilli(ms).atZone(fmtZone))
fun fmtTime(ms: Long): String = timeFmt.format(Instant.ofEpochMilli(ms).atZone(fmtZone))
/**
 * Takes metres, so 12345.0 becomes "12,3 km" with the Polish decimal comma; null becomes a dash.
 */
fun fmtKm(m: Double?): String = if (m == null) "–" else "%.1f km".format(PL, m / 1000)
fun fmtKmh(v: Double?): String = if (v == null) "–" else "%.0f km/h".format(PL, v)
fun fmtDuration(seconds: Long?): String {
    if (seconds == null) return "–"
    val h = seconds / 3600
    // These are the minutes left after whole hours, so 3725 s gives h=1 and m=2, shown as "1 h 2
    // min". Below one hour the hour part is left out.
    val m = (seconds % 3600) / 60
    return "${if (h > 0) "$h h " else ""}$m min"
}

val PL_COLLATOR = Collator.getInstance(PL).apply { strength = Collator.SECONDARY }
fun triggerName(t: String?): String = when (t) {
    "bluetooth" -> "Bluetooth auta"
    "manual" -> "ręcznie"
    "activity" -> "wykryta jazda"
    "timeline-import" -> "import osi czasu"
    else -> t ?: "?"
}

fun sourceName(s: String?): String = when (s) {
    "gps" -> "GPS telefonu"
    "timeline" -> "oś czasu Google (przybliżona)"
    else -> s ?: "?"
}

/** Sortowanie po polsku: ł/ą/ę wpadają we właściwe miejsca alfabetu. */
fun <T> Iterable<T>.sortedByPl(key: (T) -> String): List<T> {
    val c = PL_COLLATOR
    return sortedWith { a, b -> c.compare(key(a), key(b)) }
}

/** Polskie formy liczby mnogiej: 1 przejazd, 2–4 przejazdy, 5+ przejazdów. */
fun plTrips(n: Int): String = "$n " + when {
    n == 1 -> "przejazd"
    // A last digit of 2–4 takes "przejazdy" except for 12–14, so 22 gives przejazdy and 12 gives
    // przejazdów.
    n % 10 in 2..4 && n % 100 !in 12..14 -> "przejazdy"
    else -> "przejazdów"
}

/** Polskie formy: 1 wyjazd, 2–4 wyjazdy, 5+ wyjazdów. */
fun plWyj(n: Int): String = "$n " + when {
    n == 1 -> "wyjazd"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "wyjazdy"
    else -> "wyjazdów"
}

/** Kierunek w stopniach → litery (N, NE, NW…). */
fun compassPt(b: Float): String {
    val d = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    // The +22.5 centres each 45° sector on its letter, and the +360 lifts negative bearings: 350
    // gives 732.5/45 = 16.3, truncated to 16, and 16 % 8 = 0, which is N.
    return d[(((b % 360) + 360 + 22.5f) / 45f).toInt() % 8]
}
