package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Fetches my trips from the server; returns a [Result] so failure is handled as data.
 */
internal suspend fun fetchRemoteSessions(
    context: Context,
    since: LocalDate,
    to: LocalDate,
    src: String,
    asc: Boolean,
    showArchived: MutableState<Boolean>,
): Result<List<RemoteSession>> = runCatching {
    // showArchived is read once per call; a change during the request applies to the next fetch.
    Remote.sessions(context, since, to, src, archived = showArchived.value, oldestFirst = asc)
}
