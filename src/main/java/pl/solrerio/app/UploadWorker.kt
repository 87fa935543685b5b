package pl.solrerio.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Wysyła oczekujące przejazdy na serwer. */
class UploadWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        // No token: ends without retry so no backoff builds up. Pending rides stay queued.
        if (Prefs(applicationContext).token.isNullOrBlank()) return Result.success()
        // Trwa przerwa serwisowa serwera — wysyłka zostaje odłożona na później.
        val held = Maint.until(applicationContext)
        if (held > 0) {
            // Runs again one minute after the break ends, plus the 15 s enqueueAt adds. Returns
            // success, not retry, so backoff does not grow.
            Upload.enqueueAt(applicationContext, held + 60_000)
            return Result.success()
        }
        val db = Db.get(applicationContext)
        // Sesje już obsłużone w tym cyklu — te, które po próbie wciąż są
        // pending, nie wracają do pętli, więc pętla się kończy.
        val seen = HashSet<String>()
        while (true) {
            // Re-reading picks up rides added during this run. Each id is tried at most once per
            // run.
            val pending = db.pendingSessionIds().filter { it !in seen }
            if (pending.isEmpty()) break
            for (id in pending) {
                seen += id
                // Claim: przejęcie wpisu do wysyłki; jeżeli się nie udało, pomijamy wpis.
                if (!db.claimForUpload(id)) continue
                when (val res = Api.uploadSession(applicationContext, id)) {
                    is Api.Res.Ok -> {
                        db.markUploaded(id)
                        EventLog.add(applicationContext, "Wysłano przejazd na serwer")
                        OdoAsk.flush(applicationContext, id)
                    }
                    is Api.Res.Rejected -> {
                        // Trwale odrzucona — oznaczona jako błąd z komunikatem, nie ponawiana.
                        db.markFailed(id, res.msg)
                        EventLog.add(applicationContext, "BŁĄD: serwer odrzucił przejazd: ${res.msg}")
                    }
                    is Api.Res.TryLater -> {
                        // Released before retry so the next run can claim it again.
                        db.releaseUpload(id, res.msg)
                        EventLog.add(
                            applicationContext,
                            "Wysyłka nieudana (${res.msg}) – ponowię później",
                        )
                        // Ends the run at once: remaining ids, the held check and the log upload
                        // wait for the retry.
                        return Result.retry()  // backoff bez zmian
                    }
                }
            }
        }
        // Wpisy wstrzymane do późniejszej chwili — zaplanuj wysyłkę na wtedy.
        db.heldUntil(System.currentTimeMillis())?.let { Upload.enqueueAt(applicationContext, it) }
        // Opcjonalne automatyczne wysłanie dziennika po cyklu; błąd nie przerywa pracy.
        if (Prefs(applicationContext).autoLogUpload) {
            runCatching { Api.sendLog(applicationContext) }
        }
        return Result.success()
    }
}
