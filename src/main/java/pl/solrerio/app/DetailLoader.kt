package pl.solrerio.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One-shot IO fetch of a session's [SessionDetail]; returns the runCatching result. */
class DetailLoader(private val ctx: Context, private val id: String) {
    /**
     * A throw from Remote.detail comes back as a failed Result instead of propagating.
     */
    suspend fun load(): Result<SessionDetail> = withContext(Dispatchers.IO) { runCatching { Remote.detail(ctx, id) } }
}
