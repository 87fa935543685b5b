/*
 * Cancels the wrapped token source on every call, whatever throwable is passed.
 */
package pl.solrerio.app

import com.google.android.gms.tasks.CancellationTokenSource

private class CancelTokenHandler(private val cts: CancellationTokenSource) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) = cts.cancel()
}
