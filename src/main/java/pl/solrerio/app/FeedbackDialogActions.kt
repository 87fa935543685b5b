package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file holds a slice of the feedback screen's top-level functions: the dialog's
// type-selection and send handlers, and the image viewer dialog. Members used here
// but declared elsewhere in the file:
//   private fun feedbackDialogLambda125(state: MutableState<Boolean>, z: Boolean)
//   fun readSystemType(state: MutableState<String>): String
//   fun readNotes(state: MutableState<String>): String
//   private fun feedbackDialogLambda136(state: MutableState<Boolean>, z: Boolean)
//   private fun readSending(state: MutableState<Boolean>): Boolean
//   fun setSending(state: MutableState<Boolean>, sending: Boolean)
//   @Composable private fun feedbackImageViewerLambda194Lambda193(i: Int, i1: Int, state: State<Bitmap?>, state1: MutableIntState)
//   private fun feedbackDialogLambda119(state: MutableState<String>, s: String)
//   private fun feedbackDialogLambda122(state: MutableState<String>, s: String)
//   private fun feedbackImageViewerLambda187(state: MutableIntState, i: Int)

fun selectKind(
    type: String,
    feedbackType: MutableState<String>,
    attachLog: MutableState<Boolean>,
) {
    feedbackType.value = type
    // Only "bug" ticks the phone log. Every other type unticks it.
    attachLog.value = type == "bug"
}

fun selectArea(
    type: String,
    systemType: MutableState<String>,
    showSystemMenu: MutableState<Boolean>,
) {
    systemType.value = type
    showSystemMenu.value = false
}

@Composable
fun FeedbackSendAction(
    scope: CoroutineScope,
    appContext: Context,
    screen: Screen?,
    onDone: () -> Unit,
    isSending: MutableState<Boolean>,
    systemType: MutableState<String>,
    notes: MutableState<String>,
    attachments: SnapshotStateList<ByteArray>,
    feedbackType: MutableState<String>,
    dataForm: MutableState<String>,
    contact: MutableState<Boolean>,
) {
    // Attachments alone never enable sending. Either the system type or the notes must be
    // non-blank.
    val canSend =
        !readSending(isSending) &&
            (readSystemType(systemType).isNotBlank() ||
                readNotes(notes).isNotBlank())
    // Only these four values rebuild the lambda. The state holders are read when the coroutine
    // runs, so it sends their contents as they are at that moment.
    val sendAction = remember<() -> Unit>(scope, appContext, screen, onDone) {
        {
            // The flag is set before launching, so the button disables on the next recomposition
            // and cannot start a second send.
            setSending(isSending, true)
            scope.launch { sendFeedbackDialog(context = appContext, onSent = onDone, from = screen, images = attachments, withLog = contact, kind = feedbackType, area = dataForm, titleState = systemType, bodyState = notes, busy = isSending) }
        }
    }
    TextButton(onClick = sendAction, enabled = canSend) {
        Text(if (readSending(isSending)) "Wysyłam…" else "Wyślij")
    }
}

@Composable
fun FeedbackCancelAction(onDone: () -> Unit, isSending: MutableState<Boolean>) {
    // Cancel is blocked while a send is in flight.
    TextButton(onClick = onDone, enabled = !readSending(isSending)) { Text("Anuluj") }
}

@Composable
fun FeedbackImageViewer(id: Int, total: Int, onClose: () -> Unit) {
    val context = LocalContext.current
    val index = remember { mutableIntStateOf(0) }
    // Resets to null before decoding so the previous image is not shown while the next one loads.
    // It re-runs whenever id or the current index changes, and decoding runs on the IO dispatcher.
    val bitmap = produceState<Bitmap?>(null, id, readImageIndex(index)) { value = null; value = withContext(Dispatchers.IO) { loadFeedbackImageBitmap(context, id, index) } }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val next = remember(total, onClose) {
            {
                // Each tap advances one image and closes after the last. With total 3 and index 2,
                // 3 is not below 3, so the viewer closes. With total 0, the first tap closes it.
                if (readImageIndex(index) + 1 < total) setFeedbackScreenIndex(index, readImageIndex(index) + 1) else onClose()
            }
        }
        Surface(modifier = Modifier.fillMaxSize().clickable(onClick = next), color = Color.Black) {
            feedbackImageViewerContent(id, total, bitmap, index)
        }
    }
}

fun readImageIndex(state: MutableIntState): Int = state.intValue

fun readSystemType(state: MutableState<String>): String = state.value

fun readNotes(state: MutableState<String>): String = state.value

private fun readSending(state: MutableState<Boolean>): Boolean = state.value

fun setSending(state: MutableState<Boolean>, sending: Boolean) {
    state.value = sending
}
