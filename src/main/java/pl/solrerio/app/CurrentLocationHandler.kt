package pl.solrerio.app

import android.location.Location
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation

/** Wznawia korutynę pozycją z getCurrentLocation albo błędem, gdy pozycji brak. */
internal class CurrentLocationHandler(private val cont: CancellableContinuation<Location>) : (Location?) -> Unit {
    /**
     * A null location is turned into a failure, so callers never receive a null Location.
     */
    override fun invoke(loc: Location?) = cont.resumeWith(
        if (loc != null) Result.success(loc) else Result.failure(IOException("GPS nie podał pozycji – włącz lokalizację"))
    )
}
