/*
 * Small getters and setters over Compose MutableState and MutableIntState flags, plus click
 * handlers that read and write those flags for the place details screen. The start handler marks
 * the online job busy, then launches the supplied suspend work in the given scope, passing it the
 * same busy and percent state objects. The offline check and download handlers decide between
 * raising the download prompt and carrying on, depending on whether a pack exists. The remaining
 * handlers pass the place's name and coordinates to navigation or sharing, or build a screen route
 * from its id.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers and the click handlers used by the place details screen.

private fun isDownloadPrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setDownloadPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDownloadBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setDownloadBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDownloadSuccess(state: MutableState<Boolean>): Boolean = state.value

private fun setDownloadSuccess(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOnlinePrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setOnlinePrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOnlineBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setOnlineBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getOnlinePercent(state: MutableIntState): Int = state.intValue

private fun onStartClick(
    scope: CoroutineScope,
    onlineBusy: MutableState<Boolean>,
    context: Context,
    place: UserPlace,
    onlinePercent: MutableIntState,
    work: suspend (Context, UserPlace, MutableState<Boolean>, MutableIntState) -> Unit
) {
    // Busy is set synchronously, before the coroutine starts; nothing here clears it, so resetting
    // it is left to work, which receives the same state object.
    setOnlineBusy(onlineBusy, true)
    scope.launch {
        work(context, place, onlineBusy, onlinePercent)
    }
}

private fun onNavigateClick(context: Context, place: UserPlace) {
    navigateTo(context, place.name, place.lat, place.lon)
}

private fun onOfflineCheck(
    context: Context,
    pack: OfflineMaps.Pack?,
    onStart: () -> Unit,
    downloadPrompt: MutableState<Boolean>
) {
    // Without a connection an already downloaded pack is offered instead
    if (!OfflineMaps.online(context) && pack != null) {
        setDownloadPrompt(downloadPrompt, true)
    } else {
        // Both the online case and the offline case with no pack end up here.
        onStart()
    }
}

private fun onDownloadClick(
    pack: OfflineMaps.Pack?,
    context: Context,
    place: UserPlace,
    downloadPrompt: MutableState<Boolean>
) {
    // When a pack exists only the prompt is raised; OfflineMaps.start is called only when pack is
    // null.
    if (pack != null) setDownloadPrompt(downloadPrompt, true)
    else OfflineMaps.start(context, place)
}

private fun onShareClick(context: Context, place: UserPlace) {
    sharePlace(context, place.name, place.lat, place.lon)
}

private fun onDrawClick(place: UserPlace, onOpenScreen: (String) -> Unit) {
    // The route is the prefix plus the id, so id 7 gives "draw=7"; the tracks handler below uses
    // the same form.
    onOpenScreen("draw=${place.id}")
}

private fun onTracksClick(place: UserPlace, onOpenScreen: (String) -> Unit) {
    onOpenScreen("tracks=${place.id}")
}
