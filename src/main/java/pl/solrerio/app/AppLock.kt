/*
 * Decides when the app should be locked and shows the system unlock prompt. onCreate locks once
 * per process. onStop records when the app went to the background, and onStart locks again if that
 * gap exceeds the grace period. prompt reports success or error through a callback. No code in
 * this object sets the locked flag back to false.
 */
package pl.solrerio.app

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Blokada aplikacji biometrią lub poświadczeniem urządzenia.
 *
 * Blokuje przy zimnym starcie oraz po powrocie, jeśli aplikacja była w tle dłużej niż GRACE_MS.
 */
object AppLock {
    /**
     * Compose state, so UI reading it recomposes when the lock engages.
     */
    var locked by mutableStateOf(false)

    private const val GRACE_MS = 30_000L
    private const val AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    /**
     * A value of 0 means no stop has been recorded yet, so onStart does nothing until the first
     * onStop.
     */
    private var leftAt = 0L
    /**
     * Stays true for the process lifetime, so a recreated activity calling onCreate again does not
     * re-lock.
     */
    private var coldChecked = false

    /**
     * Any throw while querying the manager is treated as unavailable.
     */
    fun available(ctx: Context): Boolean = try {
        ctx.getSystemService(BiometricManager::class.java).canAuthenticate(AUTH) ==
            BiometricManager.BIOMETRIC_SUCCESS
    } catch (t: Throwable) { false }


    /** Zimny start: blokada, jeśli włączona w ustawieniach i dostępna. */
    fun onCreate(ctx: Context) {
        if (coldChecked) return
        coldChecked = true
        if (Prefs(ctx).biometricLock && available(ctx)) locked = true
    }

    /** Zapamiętuje moment przejścia w tło. */
    fun onStop() { leftAt = SystemClock.elapsedRealtime() }

    fun onStart(ctx: Context) {
        if (locked || leftAt <= 0L) return
        // elapsedRealtime counts device sleep too. Example: left at 100_000 and back at 131_000
        // gives a gap of 31_000, which is over 30_000, so the app locks. Back at exactly 130_000,
        // the strict > does not lock.
        if (SystemClock.elapsedRealtime() - leftAt > GRACE_MS && Prefs(ctx).biometricLock && available(ctx)) {
            locked = true
        }
    }

    /** Pokazuje systemowy BiometricPrompt nad podaną aktywnością. */
    fun prompt(activity: Activity, onResult: (ok: Boolean) -> Unit) {
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle("Floki")
            .setSubtitle("Odblokuj aplikację")
            .setAllowedAuthenticators(AUTH)
            .build()
        // onAuthenticationFailed is not overridden. A rejected attempt leaves the prompt open, and
        // onResult fires only on success or error.
        prompt.authenticate(
            CancellationSignal(), activity.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)
                override fun onAuthenticationError(code: Int, msg: CharSequence?) = onResult(false)
            }
        )
    }
}
