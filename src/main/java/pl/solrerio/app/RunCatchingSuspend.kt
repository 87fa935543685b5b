/*
 * Runs a suspending block and returns any thrown exception as a failed Result.
 */
package pl.solrerio.app

private suspend fun runCatchingSuspend(block: suspend () -> Unit): Result<Unit> =
    runCatching { block() }
