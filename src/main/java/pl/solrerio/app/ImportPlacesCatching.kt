/*
 * Runs importPlaces for impTeam's current team with extra, returning any thrown exception as a
 * failed Result.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

private fun importPlacesCatching(
    ctx: android.content.Context, body: ByteArray, extra: String,
    impTeam: MutableState<Int>,
): Result<org.json.JSONObject> =
    runCatching { importPlaces(ctx, body, impTeam.value, extra) }
