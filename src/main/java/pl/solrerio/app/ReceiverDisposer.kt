/*
 * Undoes the charging-driven keep-awake when the effect leaves composition, so the screen can turn
 * off again.
 */
package pl.solrerio.app

import android.content.Context
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** DisposableEffect onDispose body: unregisters battery receiver and clears keepScreenOn. */
class ReceiverDisposer(
    private val scope: DisposableEffectScope,
    private val view: View,
    private val context: Context,
    private val receiver: KeepScreenOnReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows the exception that unregisterReceiver raises for a receiver that is
        // not registered, so the keepScreenOn reset below still runs.
        runCatching { context.unregisterReceiver(receiver) }
        view.keepScreenOn = false
    }
}
