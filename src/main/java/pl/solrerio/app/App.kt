/*
 * Prepares process-wide state when the app process starts. It migrates data stored under the old
 * app name, clears one stored preference once, ties WebView debugging to the debuggable flag, and
 * registers every notification channel. It then hands off to the schedulers and sync workers.
 * Stale-record recovery and the upload enqueue run on a separate thread, so onCreate keeps going
 * without waiting for them. The start timestamp is taken on the main thread first and passed to
 * that recovery as its cut-off.
 */
package pl.solrerio.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import kotlin.concurrent.thread

class App : Application(), Configuration.Provider {
    // WorkManager starts through androidx.startup (the manifest); where that provider has not run, on demand from here.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Musi być pierwsze: migracja danych zapisanych pod starą nazwą aplikacji.
        LegacyRename.migrate(this)
        // Jednorazowe usunięcie zapisanego "elev_profile".
        run {
            // The "elev_profile_promoted" flag makes the removal run once per install. After that,
            // any newly saved "elev_profile" is kept. apply() writes asynchronously.
            val pr = getSharedPreferences("solrerio", MODE_PRIVATE)
            if (!pr.getBoolean("elev_profile_promoted", false)) {
                pr.edit().remove("elev_profile").putBoolean("elev_profile_promoted", true).apply()
            }
        }
        // Zdalna inspekcja WebView przez chrome://inspect w kompilacjach debugowalnych (dotyczy wszystkich WebView w procesie).
        android.webkit.WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        // Read before the recovery thread starts, so a late-scheduled thread cannot move the
        // boundary past work saved by this run.
        val coldBootAged = System.currentTimeMillis() // moment startu – granica sprzątania (recoverStale)
        // Assigned before the thread and the schedulers below, so code they start sees it already
        // set.
        Api.appCtx = applicationContext
        // Android only updates the name and description when a channel ID already exists. Changing
        // an importance level here therefore has no effect for existing installs.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_TRACKING, "Nagrywanie jazdy", NotificationManager.IMPORTANCE_LOW)
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_UPDATES, "Aktualizacje aplikacji", NotificationManager.IMPORTANCE_DEFAULT)
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_MARKERS, "Zadania", NotificationManager.IMPORTANCE_LOW)
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_STORMS, "Alerty Meteo", NotificationManager.IMPORTANCE_HIGH)
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_TEAM, "Zespół – nowości na obiektach", NotificationManager.IMPORTANCE_DEFAULT)
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_FEEDBACK, "Zgłoszenia i odpowiedzi", NotificationManager.IMPORTANCE_DEFAULT)
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_VISITS, "Cel wizyty (ewidencja przebiegu)", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Kanał planu dnia widoczny w całości na ekranie blokady, bez plakietki.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_PLAN, "Plan dnia – następny obiekt (ekran blokady)", NotificationManager.IMPORTANCE_LOW).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
            }
        )
        // Inside the thread, recovery finishes before Upload.enqueue, so the enqueued upload sees
        // the recovered records. The thread runs alongside the rest of onCreate.
        thread(name = "recover") { // w tle – nie blokuj startu
            Db.get(this).recoverStale(coldBootAged)
            Upload.enqueue(this)
        }
        EventLog.add(this, "Uruchomienie aplikacji")
        PlanNotif.update(this)
        Detection.register(this)
        Upload.schedulePeriodic(this)
        UpdateNotify.schedule(this)
        // Zaległe dane offline → wznowienie synchronizacji.
        if (MarkerStore.pending(this).isNotEmpty() || MarkerStore.deleted(this).isNotEmpty()) MarkerSyncWorker.schedule(this)
        if (PhotoQueue.all(this).isNotEmpty()) PhotoSyncWorker.schedule(this)
        if (TeamDocQueue.count(this) > 0) TeamDocSyncWorker.schedule(this)
        StormAlert.schedule(this)
        Feedback.schedule(this)
        DutyReminder.schedule(this)
        EppReminder.schedule(this)
        Pulse.schedule(this)
        TeamEvents.schedule(this)
        // Pending feedback is checked after Feedback.schedule, and its sync worker is started only
        // if something is queued.
        if (Feedback.pending(this).isNotEmpty()) FeedbackSyncWorker.schedule(this)
    }

    /**
     * Channel IDs that notifications must use when posting. Each one matches a channel created in
     * onCreate.
     */
    companion object {
        const val CHANNEL_TRACKING = "tracking"
        const val CHANNEL_UPDATES = "updates"
        const val CHANNEL_MARKERS = "markers"
        const val CHANNEL_PLAN = "plan"
        const val CHANNEL_STORMS = "storms"
        const val CHANNEL_TEAM = "team"
        const val CHANNEL_FEEDBACK = "feedback"
        const val CHANNEL_VISITS = "visits"
    }
}
