/*
 * Runs the block and wraps its result or any thrown exception in a Result.
 */
package pl.solrerio.app

import kotlinx.coroutines.CoroutineScope

internal suspend inline fun CoroutineScope.runBlockCatching(
    crossinline block: () -> Unit
): Result<Unit> = runCatching {
    block()
}
