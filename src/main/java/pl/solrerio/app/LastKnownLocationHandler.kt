package pl.solrerio.app

import android.location.Location
import kotlinx.coroutines.CancellableContinuation

/** Wznawia korutynę ostatnią znaną pozycją (może być null), o ile jest jeszcze aktywna. */
private class LastKnownLocationHandler(private val cont: CancellableContinuation<Location?>) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        // The isActive check skips a continuation that was already cancelled or resumed.
        if (cont.isActive) cont.resumeWith(Result.success(loc))
    }
}
