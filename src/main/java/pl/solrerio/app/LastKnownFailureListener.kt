/*
 * Turns a failed last-known-location task into a null result rather than an error.
 */
package pl.solrerio.app

import android.location.Location
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation

private class LastKnownFailureListener(private val cont: CancellableContinuation<Location?>) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // Skips continuations already resumed or cancelled.
        if (cont.isActive) cont.resumeWith(Result.success(null))
    }
}
