/*
 * Sends the note text trimmed, so whitespace-only text is sent as an empty string; exceptions
 * become a failure.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun savePlaceNoteRemote(context: Context, place: UserPlace, text: MutableState<String>): Result<Unit> =
    runCatching { Remote.setPlaceNote(context, place.id, text.value.trim()) }
