package pl.solrerio.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Single-session setPlate fired off the Main thread; returns the runCatching result. */
class PlateSetter(private val ctx: Context, private val id: String, private val v: String) {
    /**
     * The single id is wrapped in a one-element list for setPlate. Failures come back as a Result.
     */
    suspend fun run(): Result<Unit> = withContext(Dispatchers.IO) { runCatching { Remote.setPlate(ctx, listOf(id), v) } }
}
