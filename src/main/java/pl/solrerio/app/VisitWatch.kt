package pl.solrerio.app

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId

/**
 * Śledzi wjazdy na teren znanych lokalizacji i wyjazdy z nich. Po wyjeździe z wizyty trwającej
 * co najmniej 5 min (albo rozpoczętej już na starcie) pyta o cel — tylko przy jeździe służbowej,
 * raz na dzień na miejsce, chyba że cel wynika z planu dnia.
 */
class VisitWatch(private val ctx: Context) {
    private var place: DocPlace? = null
    private var since = 0L
    private var fromStart = false
    private var fixes = 0   // liczba dokładnych fixów od resetu

    fun reset() {
        place = null; since = 0L; fromStart = true; fixes = 0
        if (DocPlaces.all(ctx).isEmpty())
            EventLog.add(ctx, "Wizyta: brak listy lokalizacji w telefonie – otwórz Lokalizacje, żeby aplikacja mogła pytać o cel")
    }

    /** Podaj fix. [business] - czy bieżący przejazd jest służbowy. */
    fun onFix(lat: Double, lon: Double, acc: Float, now: Long, business: () -> Boolean) {
        // Fixes worse than 50 m are dropped before counting, so fixes counts only accurate ones.
        if (acc > 50f) return  // za słabo - czekaj na lepszy
        fixes++
        // Dom i nocleg nie są miejscami wizyt
        val nowDoc = OnSite.feed(ctx, lat, lon, acc).let { if (it == null || it.kind == "home" || it.kind == "lodging") null else it }
        // Only the first accurate fix, when not on a place, looks for one within its radius plus
        // 500 m.
        if (fixes == 1 && nowDoc == null) {
            // Start tuż przy znanym miejscu: nie udawaj wjazdu, ale zapytaj o cel po wyjeździe
            val near = DocPlaces.all(ctx).filter { it.kind != "home" && it.kind != "lodging" &&
                it.distanceM(lat, lon) <= it.radiusM + 500 }.minByOrNull { it.distanceM(lat, lon) }
            place = near
            fromStart = near != null
            if (near != null) EventLog.add(ctx, "Wizyta: start tuż obok „${near.name}” (${near.distanceM(lat, lon).toInt()} m) – zapytam o cel po wyjeździe")
            since = now; return
        }
        val prev = place
        // Compared by id; staying outside any place (null to null) is no change.
        if (nowDoc?.id != prev?.id) {
            if (nowDoc != null && fixes > 3)
                EventLog.add(ctx, "Wizyta: wjazd na teren „${nowDoc.name}”")
            if (nowDoc != null && fixes <= 3)
                EventLog.add(ctx, "Wizyta: start na terenie „${nowDoc.name}” – zapytam o cel po wyjeździe")
            if (prev != null && !fromStart && now - since < 5 * 60_000L)
                EventLog.add(ctx, "Wizyta: „${prev.name}” – krócej niż 5 min (przejazd obok), bez pytania o cel")
            if (nowDoc != null) PlanHooks.onEnter(ctx, nowDoc.id)
            // The plan hook runs only for visits long enough to ask about; true means the plan
            // gives the purpose.
            if (prev != null && (fromStart || now - since >= 5 * 60_000L) && PlanHooks.onExit(ctx, prev.id)) {
                EventLog.add(ctx, "Wizyta: wyjazd z „${prev.name}” – cel z planu dnia, bez pytania")
            } else if (prev != null && (fromStart || now - since >= 5 * 60_000L)) {
                // Day in Warsaw time; the marker key is per day and place id.
                val day = LocalDate.now(ZoneId.of("Europe/Warsaw")).toString()
                val sp = ctx.getSharedPreferences("visits", Context.MODE_PRIVATE)
                val key = "asked_${day}_${prev.id}"
                val biz = business()
                if (sp.getBoolean(key, false))
                    EventLog.add(ctx, "Wizyta: wyjazd z „${prev.name}” – o cel już dziś pytano")
                else if (!biz)
                    EventLog.add(ctx, "Wizyta: wyjazd z „${prev.name}” – przejazd prywatny, bez pytania o cel")
                else
                    EventLog.add(ctx, "Wizyta: wyjazd z „${prev.name}” – pytam o cel")
                // The marker is written only when the question is asked; the same edit prunes
                // markers of earlier days.
                if (!sp.getBoolean(key, false) && biz) {
                    val e = sp.edit()
                    // Usuń znaczniki pytań z poprzednich dni
                    sp.all.keys.filter { it.startsWith("asked_") && !it.startsWith("asked_${day}_") }
                        .forEach { e.remove(it) }
                    e.putBoolean(key, true)
                    e.apply()
                    VisitNotify.ask(ctx, VisitReq(day, prev.name, prev.id))
                }
            }
            // A place entered within the first three accurate fixes counts as a start, so its exit
            // skips the 5 min check.
            fromStart = nowDoc != null && fixes <= 3
            place = nowDoc
            since = now
        }
    }
}
