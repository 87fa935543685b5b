package pl.solrerio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Foreground service nagrywający przejazd.
 * Cykl życia:
 *   START <- wyzwalacz (Bluetooth auta / wejście do pojazdu / aktywność) lub ręczny Start;
 *            start nie-ręczny może wznowić niedawno zakończony przejazd
 *   STOP:  ręczny Stop albo samoczynnie po postoju (2 min po wyjściu z pojazdu,
 *          5 min po rozłączeniu BT, 10 min przy aktywności, 15 min w pozostałych)
 *          lub po dłuższym braku GPS.
 */
class TrackingService : Service() {

    companion object {
        private const val TAG = "TrackingService"

        const val ACTION_START = "pl.solrerio.app.START"
        const val ACTION_STOP = "pl.solrerio.app.STOP"
        const val ACTION_BT_ON = "pl.solrerio.app.BT_ON"
        const val ACTION_BT_OFF = "pl.solrerio.app.BT_OFF"
        const val ACTION_VEHICLE_ENTER = "pl.solrerio.app.VEHICLE_ENTER"
        const val ACTION_VEHICLE_EXIT = "pl.solrerio.app.VEHICLE_EXIT"
        /** Zadanie z powiadomienia: zapis pozycji (±dokładność). */
        const val ACTION_MARKER = "pl.solrerio.app.MARKER"
        /** Off-road: ręczne włączenie/wyłączenie segmentu off-road. */
        const val ACTION_OFFROAD = "pl.solrerio.app.OFFROAD"
        const val EXTRA_TRIGGER = "trigger"
        const val EXTRA_PLATE = "plate"
        const val EXTRA_CATEGORY = "category"

        private const val NOTIF_ID = 1
        private const val MOVING_SPEED = 3.0 // m/s przy dobrej dokładności = ruch
        private const val MOVING_MAX_ACC = 25f // m — najgorsza dokładność fixa uznawanego za ruch
        private const val GPS_GAP_MS = 120_000L // brak fixów dłużej = przerwa w GPS
        private const val GPS_LOST_STOP_MIN = 20L
        private const val IDLE_AFTER_EXIT_MIN = 2L
        private const val IDLE_AFTER_BT_MIN = 5L
        private const val IDLE_ACTIVITY_MIN = 10L
        private const val IDLE_OTHER_MIN = 15L

        private val _recording = MutableStateFlow<SessionRow?>(null)
        /** Przejazd w toku. */
        val recording: StateFlow<SessionRow?> = _recording.asStateFlow()
        /** ID przejazdu w toku. */
        @Volatile
        var liveSession: String? = null
            private set
        fun start(ctx: Context, trigger: String, plate: String? = null, category: String? = null) {
            // Tryb tylko-admin: żaden wyzwalacz nie uruchamia nagrywania.
            if (Prefs(ctx).adminOnly) {
                android.util.Log.i(TAG, "start($trigger) pominięty – tryb tylko-admin")
                return
            }
            val i = Intent(ctx, TrackingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_TRIGGER, trigger)
                .putExtra(EXTRA_PLATE, plate)
                .putExtra(EXTRA_CATEGORY, category)
            // This obliges the service to call startForeground promptly, which onStartCommand does
            // before anything else.
            ctx.startForegroundService(i)
        }
        fun stop(ctx: Context) {
            // _running becomes true only after startForeground succeeds. Without it no intent is
            // sent, so no service is started just to stop.
            if (_running) { // brak nagrywania → bez startService
                ctx.startService(Intent(ctx, TrackingService::class.java).setAction(ACTION_STOP))
            }
        }
        fun signal(ctx: Context, action: String) {
            if (_running) {
                ctx.startService(Intent(ctx, TrackingService::class.java).setAction(action))
            }
        }

        @Volatile private var _running = false
        /** Czy usługa nagrywania działa (dla UI). */
        val running: Boolean get() = _running

        /** Czy off-road jest włączony ręcznie (dla przycisku w UI). */
        @Volatile private var _offroadOn = false
        val offroadOn: Boolean get() = _offroadOn

        /** Ogłoszono wyjście z pojazdu w trakcie nagrywania. */
        @Volatile private var _exitPending = false
        val exitPending: Boolean get() = _exitPending

        /** Czas ostatniego ręcznego Stop. */
        @Volatile private var _manualStopAt = 0L
        val manualStopAt: Long get() = _manualStopAt
    }

    public override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        db = Db.get(this)
    }

    public override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command must reach startForeground first, since the service may have been
        // launched with startForegroundService; if the system refuses, the service stops without
        // touching the session.
        if (!goForeground()) { stopSelf(); return START_NOT_STICKY }
        when (intent?.action) {
            ACTION_START -> startTracking(
                intent.getStringExtra(EXTRA_TRIGGER) ?: "manual",
                intent.getStringExtra(EXTRA_PLATE),
                intent.getStringExtra(EXTRA_CATEGORY),
            )
            // A manual stop is never resumable. The time is stored before the session is closed.
            ACTION_STOP -> { _manualStopAt = System.currentTimeMillis(); stopTracking("ręcznie", resumable = false) }
            ACTION_BT_ON -> { btOffAt = null; carBtOn = true; if (sessionId == null) finishService() }
            ACTION_BT_OFF -> {
                carBtOn = false
                // Only the first disconnect starts the countdown; repeated BT_OFF signals do not
                // reset it.
                if (sessionId != null) { if (btOffAt == null) btOffAt = System.currentTimeMillis() }
                else finishService()
            }
            ACTION_VEHICLE_ENTER -> if (sessionId != null) { exitAt = null; _exitPending = false }
                                    else finishService() // wejście bez nagrywania → nie zostawiamy pustej usługi
            ACTION_VEHICLE_EXIT -> if (sessionId != null) {
                // Only the first exit starts the countdown.
                if (exitAt == null) exitAt = System.currentTimeMillis()
                _exitPending = true
            } else finishService()
            ACTION_MARKER -> if (sessionId != null) {
                markerHere(tries = 0)
            } else finishService()
            ACTION_OFFROAD -> if (sessionId != null) toggleOffroad() else finishService()
            // null (system wskrzesił usługę) lub nieznana akcja: domknij przejazd wznawialnie
            else -> stopTracking("restart usługi przez system", resumable = true)
        }
        return START_NOT_STICKY
    }

    // --------------------------------------------------------------------
    private fun goForeground(): Boolean {
        if (foreground) return true
        return try {
            startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            foreground = true
            _running = true
            true
        } catch (e: Exception) {
            // System może odrzucić start usługi na pierwszym planie — ślad w Raporcie.
            Log.w(TAG, "Nie można uruchomić nagrywania", e)
            EventLog.add(this, "BŁĄD: system nie pozwolił uruchomić nagrywania (${e.javaClass.simpleName}: ${e.message})")
            false
        }
    }

    // --------------------------------------------------------------------
    private fun startTracking(trigger: String, plate: String? = null, category: String? = null) {
        // Już nagrywamy: ponowny start z wyzwalacza anuluje wyjście z pojazdu.
        val live = sessionId
        if (live != null) {
            exitAt = null
            _exitPending = false
            if (trigger == "bluetooth") { btOffAt = null; carBtOn = true }
            // The trigger is only ever upgraded to bluetooth, never changed away from it.
            if (trigger == "bluetooth" && this.trigger != "bluetooth") {
                this.trigger = trigger
                EventLog.add(this, "Połączono z autem w trakcie nagrywania")
            }
            if (plate != null) sessionPlate = plate
            if (category != null) sessionCat = category
            publishRecording(live)
            // The vehicle is written only when both plate and category are given.
            if (plate != null && category != null) io.execute { db.setVehicle(live, plate, category) }
            return
        }

        // Start nie-ręczny próbuje wznowić niedawno zakończony przejazd.
        val nowMs = System.currentTimeMillis()
        // Only non-manual starts can continue a recent session; a manual Start always creates a
        // new one.
        val prev = if (trigger != "manual") db.reopenRecent(nowMs) else null
        if (prev != null) {
            sessionId = prev.id; liveSession = prev.id; this.trigger = trigger
            startedAt = prev.startedAt
        }
        val isResume = prev != null
        val id = prev?.id ?: UUID.randomUUID().toString().also { sessionId = it; liveSession = it }
        this.trigger = trigger
        if (prev == null) startedAt = nowMs
        // Starting the idle and fix clocks at now gives a full idle window and prevents an
        // immediate GPS-gap stop.
        lastMovingAt = nowMs
        moveAnchor = null
        lastFixAt = nowMs
        exitAt = null; _exitPending = false
        btOffAt = null; carBtOn = (trigger == "bluetooth")
        gpsGapLogged = false
        // Distance and point count continue from the resumed session, so totals add up across the
        // gap.
        distance = prev?.distanceM ?: 0.0
        points = prev?.points ?: 0
        offroadSince = null
        offroadList = mutableListOf()
        inFarm = null
        // requestGps returns early when the interval equals gpsMs, so resetting it here forces a
        // real registration.
        gpsMs = 0 // wymuś zastosowanie GPS niezależnie od poprzedniej sesji
        // pojazd od razu widoczny w publikowanym przejeździe
        sessionPlate = plate
        sessionCat = category
        publishRecording(id)

        // This runs on the same single thread as onLocation, so clearing last happens before any
        // fix of this session. A resumed session's first fix therefore adds 0 m instead of a jump
        // from where the previous ride ended.
        io.execute {
            visits.reset()
            last = null
            if (prev == null) {
                db.createSession(id, nowMs, trigger, plate, category)
            } else {
                if (plate != null && category != null) db.setVehicle(id, plate, category)
                val reloaded = OffroadIntervals.fromJson(db.offroad(id))
                // The reload finishes later on the io thread; the id check keeps it from
                // overwriting the list of a session that was stopped or replaced in the meantime.
                main.post { if (sessionId == id) offroadList = reloaded } // przywróć zapisane przedziały off-road
            }
        }
        // The interval is clamped to 1–5 s, e.g. a setting of 10 gives 5000 ms.
        val ivSec = Prefs(this).intervalSec.coerceIn(1, 5)
        if (!requestGps((ivSec * 1000).toLong())) {
            // brak uprawnień do lokalizacji → zakończ jawnie
            stopTracking("brak uprawnień do lokalizacji")
            return
        }
        // Removing first keeps a single watchdog chain when a session is restarted.
        main.removeCallbacks(watchdog)
        main.postDelayed(watchdog, 30_000)
        updateNotification()
        // jawność: każdy start albo wznowienie przejazdu ląduje w Raporcie
        EventLog.add(this, if (isResume)
            "Wznowiono przejazd (${triggerName(trigger)}) – kontynuacja od ${"%.1f".format(PL, distance / 1000)} km"
        else "Start nagrywania: ${triggerName(trigger)}, GPS co $ivSec s")
    }

    private fun requestGps(intervalMs: Long): Boolean {
        // An unchanged interval keeps the current registration.
        if (intervalMs == gpsMs) return true
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs)
            .setWaitForAccurateLocation(false) // nie czekaj na dokładny pierwszy fix
            .build()
        return try {
            // Only an existing registration (gpsMs not 0) is removed before the new one is added.
            if (gpsMs != 0L) fused.removeLocationUpdates(callback)
            // Fixes are delivered on the io executor, so onLocation and the database writes share
            // one thread and run in order.
            fused.requestLocationUpdates(req, io, callback) // callback na własnym wątku
            gpsMs = intervalMs
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "Brak uprawnień do lokalizacji", e)
            false
        }
    }

    /** Off-road lub teren farmy → GPS co 1 s, inaczej interwał z ustawień. */
    private fun applyGpsRate() {
        sessionId ?: return // bez sesji nic nie aplikujemy
        val offroad = offroadSince != null
        val inArea = inFarm != null
        val ms = if (offroad || inArea) 1000L
                 else (Prefs(this).intervalSec.coerceIn(1, 5) * 1000L)
        if (ms != gpsMs) requestGps(ms)
    }

    /** Ręczne off-road: przełącza otwarty segment. */
    private fun toggleOffroad() {
        val id = sessionId ?: return
        val now = System.currentTimeMillis()
        val start = offroadSince
        if (start == null) {
            offroadSince = now
            EventLog.add(this, "Off-road: włączony ręcznie – GPS co 1 s")
        } else {
            offroadList.add(longArrayOf(start, now))
            offroadSince = null
            EventLog.add(this, "Off-road: wyłączony (${(now - start) / 60_000} min)")
        }
        _offroadOn = offroadSince != null
        saveOffroad(id)
        applyGpsRate()
        updateNotification()
    }

    /** Zapisuje listę przedziałów; otwarty przedział domykamy podglądowo (now). */
    private fun saveOffroad(id: String) {
        // The open segment is added only to a copy, so offroadList holds closed intervals until
        // toggle or stop.
        val copy = offroadList.toMutableList()
        val start = offroadSince
        if (start != null) copy.add(longArrayOf(start, System.currentTimeMillis()))
        val json = OffroadIntervals.toJson(copy)
        io.execute { db.setOffroad(id, json) }
    }

    private val watchdog: Runnable = object : Runnable {
        override fun run() {
            checkIdle()
            // The chain ends once the session is cleared; stopTracking also removes the pending
            // run.
            if (sessionId != null) main.postDelayed(this, 30_000)
        }
    }

    // --------------------------------------------------------------------
    private fun onLocation(loc: Location) {
        val id = sessionId ?: return // fix po zakończeniu sesji
        lastFixAt = System.currentTimeMillis()
        RecentFixes.add(loc) // bufor ostatnich fixów dla zadań
        // Teren farmy: z miejsc dokumentów, a gdy ich brak — z FarmAreas
        val place = OnSite.feed(this, loc)
        val docs = DocPlaces.all(this)
        val newArea = if (docs.isEmpty()) FarmAreas.find(this, loc.latitude, loc.longitude)
                      else (place?.let { if (it.kind == "farm") it.name else null })
        // dla FarmAreas zmiana terenu liczy się tylko przy dokładności < 50 m
        if (newArea != inFarm && (docs.isNotEmpty() || !loc.hasAccuracy() || loc.accuracy < 50f)) {
            val prev = inFarm
            inFarm = newArea
            // The log entry, rate change and notification run on the main thread. applyGpsRate
            // changes gpsMs there, not on the io thread.
            main.post {
                EventLog.add(this, if (newArea != null)
                    "Off-road: teren farmy $newArea – GPS co 1 s"
                else "Off-road: wyjazd z farmy $prev")
                applyGpsRate()
                updateNotification()
            }
        }
        if (!loc.hasAccuracy() || loc.accuracy < 50f) PlanHooks.onFix(this, loc)
        visits.onFix(
            loc.latitude, loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy else 99f, System.currentTimeMillis(),
        ) {
            val cat = sessionCat
            if (cat != null) cat != "private" else LocalDate.now().dayOfWeek.value <= 5
        }
        // Fixy z dokładnością gorszą niż 100 m nie trafiają do trasy.
        if (loc.hasAccuracy() && loc.accuracy > 100f) return

        val prev = last
        var speed = if (loc.hasSpeed()) loc.speed.toDouble() else -1.0 // m/s (nieznane: -1)
        val newDist = if (prev == null) 0.0 else {
            // The fix is dropped entirely: no point is stored and last stays unchanged.
            if (loc.time <= prev.time) return // cofnięcie zegara / duplikat
            val d = prev.distanceTo(loc).toDouble()
            val dt = (loc.time - prev.time) / 1000.0
            // Speed is derived only when GPS gives none, e.g. 60 m in 5 s gives 12 m/s.
            if (speed < 0 && dt > 0) speed = d / dt
            d
        }

        if (speed >= 0) { // bieżąca prędkość dla UI
            // For example, 12 m/s is 43.2 km/h.
            val kmh = speed * 3.6
            val at = System.currentTimeMillis()
            main.post {
                LiveSpeed.kmh = kmh
                LiveSpeed.at = at
            }
        }

        // Ruch: prędkość ≥ 3 m/s przy dobrej dokładności, potwierdzona prędkością z GPS
        // albo przesunięciem większym niż podwójna suma dokładności.
        val goodAcc = loc.hasAccuracy() && loc.accuracy <= MOVING_MAX_ACC
        // Without GPS speed the shift must exceed twice the summed accuracies. For example, with
        // 10 m and 8 m it must exceed 36 m.
        val confirmed = loc.hasSpeed() || (prev != null && newDist > (loc.accuracy + prev.accuracy) * 2.0)
        if (speed >= MOVING_SPEED && goodAcc && confirmed) {
            lastMovingAt = System.currentTimeMillis()
        }
        // Kotwica: przesunięcie o więcej niż dokładność + 40 m też liczy się jako ruch.
        if (goodAcc) {
            val anchor = moveAnchor
            if (anchor == null) {
                moveAnchor = loc
            } else if (anchor.distanceTo(loc) > loc.accuracy + 40f) {
                lastMovingAt = System.currentTimeMillis()
                moveAnchor = loc
            }
        }

        val acc = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null
        val sp = if (speed >= 0) speed else null
        db.addPoint(id, loc.time, loc.latitude, loc.longitude, acc, sp, newDist)
        last = loc
        distance += newDist
        points++
        if (sessionId == id) publishRecording(id) // nie publikuj po zakończeniu sesji
        val nowElapsed = SystemClock.elapsedRealtime()
        // elapsedRealtime is used because it does not jump when the wall clock is changed.
        if (nowElapsed - lastNotif > 10_000) { // powiadomienie max co 10 s
            lastNotif = nowElapsed
            updateNotification()
        }
    }

    private fun checkIdle() {
        sessionId ?: return
        val now = System.currentTimeMillis()

        // Awaryjne domknięcie przy dłuższym braku fixów z GPS
        val fixGap = now - lastFixAt
        if (fixGap > GPS_GAP_MS) {
            if (!gpsGapLogged) { gpsGapLogged = true; EventLog.add(this, "Brak odczytów GPS od ${fixGap / 60_000} min (system ogranicza lokalizację w tle?)") }
            // An exit from the vehicle counts only while car Bluetooth is not connected.
            val typeLeft = (exitAt != null && !carBtOn) || btOffAt != null
            // Auto-przejazd po wyjściu z pojazdu / rozłączeniu BT: bez ruchu od 5 min → koniec
            if (typeLeft && trigger != "manual" && now - lastMovingAt > IDLE_AFTER_BT_MIN * 60_000) {
                stopTracking(if (exitAt != null) "wyjście z pojazdu + brak GPS" else "rozłączono Bluetooth auta + brak GPS", resumable = true)
                return
            }
            if (fixGap > GPS_LOST_STOP_MIN * 60_000) {
                stopTracking("brak GPS przez $GPS_LOST_STOP_MIN min", resumable = true)
                return
            }
        } else {
            if (gpsGapLogged) { gpsGapLogged = false; EventLog.add(this, "GPS znów działa") }

            // Manual sessions never get the shortened idle limits, and an exit is ignored while
            // car Bluetooth is connected.
            val afterExit = exitAt != null && trigger != "manual" && !carBtOn
            val afterBt = btOffAt != null && trigger != "manual"
            val idleMin: Long = when {
                afterExit -> IDLE_AFTER_EXIT_MIN
                afterBt -> IDLE_AFTER_BT_MIN
                trigger == "activity" -> IDLE_ACTIVITY_MIN
                else -> IDLE_OTHER_MIN
            }
            // The time is counted from the last movement, not from the exit. A car already parked
            // for 2 min stops on the next watchdog run after an exit, which can be up to 30 s
            // later.
            if (now - lastMovingAt > idleMin * 60_000) {
                val reason = when {
                    afterExit -> "wyjście z pojazdu + postój $idleMin min"
                    afterBt -> "rozłączono Bluetooth auta + postój $idleMin min"
                    else -> "postój $idleMin min"
                }
                stopTracking(reason, resumable = true)
            }
        }
    }

    private fun stopTracking(reason: String, resumable: Boolean = false) {
        val id = sessionId ?: run { finishService(); return }
        val dist = distance / 1000 // do wpisu w Raporcie

        // domknij otwarty segment off-road i zapisz całą listę
        val start = offroadSince
        if (start != null) offroadList.add(longArrayOf(start, System.currentTimeMillis()))
        offroadSince = null
        // An empty list is not written, so intervals already stored for the session stay in place.
        if (offroadList.isNotEmpty()) { val json = OffroadIntervals.toJson(offroadList); io.execute { db.setOffroad(id, json) } }
        inFarm = null

        liveSession = null
        // The session is cleared before the asynchronous finish, so fixes still queued return
        // early in onLocation.
        sessionId = null
        _recording.value = null
        main.removeCallbacks(watchdog)
        btOffAt = null; _exitPending = false
        fused.removeLocationUpdates(callback)
        gpsMs = 0 // następny przejazd startuje z pełnym GPS
        val end = System.currentTimeMillis()

        io.execute {
            // False means the session was discarded as too short, so no upload or prompts follow.
            val persisted = db.finishSession(id, end, resumable)
            val suffix = if (persisted) "" else " – za krótki, odrzucony"
            EventLog.add(applicationContext, "Koniec nagrywania ($reason): ${"%.1f".format(PL, dist)} km$suffix")
            if (persisted) {
                Upload.enqueue(applicationContext)
                EveningHint.maybeAsk(applicationContext, id)
                OdoAsk.maybeAsk(applicationContext, id)
            }
            // usługę zamknij dopiero po domknięciu sesji, o ile nie wystartował nowy przejazd
            main.post { if (sessionId == null) finishService() }
        }
    }

    private fun publishRecording(id: String) {
        _recording.value = SessionRow(
            id = id, startedAt = startedAt, endedAt = null, trigger = trigger,
            status = "recording", pointCount = points, distanceM = distance,
            plate = sessionPlate, category = sessionCat,
        )
    }

    private fun finishService() {
        _running = false
        _offroadOn = false
        // The published recording is kept if a new session already started.
        if (sessionId == null) _recording.value = null
        foreground = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    public override fun onDestroy() {
        // System zamknął usługę w trakcie nagrywania: domknij sesję wznawialnie.
        sessionId?.let { id ->
            sessionId = null; liveSession = null; _recording.value = null
            EventLog.add(this, "Koniec nagrywania: system zamknął usługę w trakcie jazdy")
            fused.removeLocationUpdates(callback)
            val end = System.currentTimeMillis(); val ctx = applicationContext
            // This task is queued before io.shutdown, which still runs tasks already submitted.
            io.execute { if (db.finishSession(id, end, resumable = true)) Upload.enqueue(ctx) }
        }
        // This drops the watchdog and any pending marker retries or posts.
        main.removeCallbacksAndMessages(null)
        io.shutdown()
        _running = false
        _offroadOn = false
        _recording.value = null
        super.onDestroy()
    }

    // --------------------------------------------------------------------
    private fun markerHere(tries: Int) {
        // Zadanie bierze najdokładniejszy fix z ostatnich 10 s
        val best = RecentFixes.best(10_000L)
        // Up to 10 retries, 1 s apart, before reporting that no position is available.
        if (best == null && tries < 10) { // zimny fix: czekaj max ~10 s
            main.postDelayed({ markerHere(tries + 1) }, 1_000)
            return
        }
        if (best == null) {
            EventLog.add(this, "Zadanie: brak pozycji GPS")
            Toast.makeText(this, "Brak pozycji GPS – zadanie niezapisane", Toast.LENGTH_LONG).show()
            return
        }
        val (loc, acc) = best
        val m = Marker.new(loc.latitude, loc.longitude, acc.toDouble())
        MarkerStore.save(this, m)
        MarkerNoteReceiver.lastSaved[m.clientId] = m
        EventLog.add(this, "Zadanie: zapisane z powiadomienia ±${acc.toInt()} m")
        MarkerNotify.saved(this, m)
    }

    /**
     * Powiadomienie nagrywania: dystans, czas, liczba punktów i akcje.
     * Poza sesją: „Uruchamianie…" i przycisk „Zakończ".
     */
    private fun buildNotification(): Notification {
        val stopPi = PendingIntent.getService(
            this, 1, Intent(this, TrackingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val openPi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )

        val text = if (sessionId == null) "Uruchamianie…" else {
            // For example, 135 min is shown as 2:15.
            val min = (System.currentTimeMillis() - startedAt) / 60_000
            "%.1f km · %d:%02d · %d pkt".format(Locale.forLanguageTag("pl"), distance / 1000, min / 60, min % 60, points)
        }
        val offroadOn = offroadSince != null
        val title = when {
            sessionId == null -> "Nagrywanie jazdy"
            offroadOn -> "Nagrywanie · \uD83D\uDE9C off-road (ręcznie)"
            inFarm != null -> "Nagrywanie · \uD83D\uDE9C $inFarm"
            else -> "Nagrywanie jazdy"
        }
        val nb = NotificationCompat.Builder(this, "tracking")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPi)
            .addAction(0, "Zakończ", stopPi)
        if (sessionId != null) nb.addAction(
            0, "\uD83D\uDCCD Tu",
            PendingIntent.getService(
                this, 2, Intent(this, TrackingService::class.java).setAction(ACTION_MARKER),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        if (sessionId != null) nb.addAction(
            0, if (offroadOn) "\uD83D\uDE9C Koniec off-road" else "\uD83D\uDE9C Off-road",
            PendingIntent.getService(
                this, 3, Intent(this, TrackingService::class.java).setAction(ACTION_OFFROAD),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        // IMMEDIATE shows the notification at once instead of letting the system defer it.
        return nb.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE).build()
    }

    private fun updateNotification() {
        // No notification is posted before startForeground or after finishService.
        if (!foreground) return
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification())
    }

    // --------------------------------------------------------------------
    public override fun onBind(intent: Intent?): IBinder? = null

    // ---- stan przejazdu ----
    private val main = Handler(Looper.getMainLooper())
    // 1 wątek: odbiór lokalizacji i zapis do bazy poza wątkiem głównym
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var db: Db
    private val visits: VisitWatch by lazy { VisitWatch(this) }
    private lateinit var fused: FusedLocationProviderClient

    @Volatile private var sessionId: String? = null
    @Volatile private var sessionPlate: String? = null
    @Volatile private var sessionCat: String? = null
    private var startedAt = 0L
    private var trigger = "manual"
    @Volatile private var distance = 0.0
    @Volatile private var points = 0
    private var last: Location? = null
    @Volatile private var lastMovingAt = 0L
    /** Kotwica ruchu: przesunięcie o więcej niż dokładność + 40 m liczy się jako ruch. */
    private var moveAnchor: Location? = null
    @Volatile private var exitAt: Long? = null      // wyjście z pojazdu — odliczanie do stop
    private var btOffAt: Long? = null               // rozłączenie Bluetooth auta — odliczanie do stop
    /** Czy Bluetooth auta jest połączony. */
    @Volatile private var carBtOn = false
    @Volatile private var inFarm: String? = null         // teren farmy — GPS co 1 s i podpis w powiadomieniu
    /** Ostatnie odświeżenie powiadomienia (elapsedRealtime). */
    private var lastNotif = 0L
    /** Czas ostatniego fixa — watchdog wykrywa brak GPS. */
    @Volatile private var lastFixAt = 0L
    private var gpsGapLogged = false      // jednorazowy Raport o braku GPS
    /** Aktualny interwał żądania lokalizacji (ms), 0 = brak żądania. */
    private var gpsMs = 0L

    // off-road
    private var offroadSince: Long? = null         // początek otwartego segmentu off-road
    private var offroadList = mutableListOf<LongArray>() // [start, end] w bieżącym przejeździe

    private var foreground = false

    // ---- GPS callback ----
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            for (loc in result.locations) onLocation(loc)
        }
    }
}
