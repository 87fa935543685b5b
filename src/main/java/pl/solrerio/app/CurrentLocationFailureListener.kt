/*
 * Bridges a location task's failure callback into a suspended coroutine, so the awaiting caller
 * resumes by throwing the exception the task reported.
 */
package pl.solrerio.app

import android.location.Location
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation

/** Błąd getCurrentLocation; onFailure → Result.failure. */
internal class CurrentLocationFailureListener(private val cont: CancellableContinuation<Location>) : OnFailureListener {
    override fun onFailure(e: Exception) = cont.resumeWith(Result.failure(e))
}
