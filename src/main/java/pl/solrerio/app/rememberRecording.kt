package pl.solrerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** Bieżące nagrywanie (TrackingService.recording); null, gdy nic się nie nagrywa. */
@Composable
fun rememberRecording(): SessionRow? {
    val rec by TrackingService.recording.collectAsState()
    return rec
}
