/*
 * Raises a shared Compose counter every 120 seconds until the calling coroutine is cancelled.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

suspend fun reloadLoop(reload: MutableIntState) {
    while (true) {
        delay(120_000)
        reload.intValue = reload.intValue + 1
    }
}
