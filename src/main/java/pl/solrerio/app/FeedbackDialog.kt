/*
 * Builds the report dialog by keeping every piece of form state in remembered holders and passing
 * the same holders both to FeedbackDialogContent for editing and to FeedbackSendAction for
 * sending, so both read one shared source. A picked image is handed to pickFeedbackImages in a
 * coroutine that fills the preview and data lists.
 */
package pl.solrerio.app

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * Okno „Zgłoś błąd albo uwagę": treść z FeedbackDialogContent, Wyślij/Anuluj z FeedbackDialogActions.kt.
 * Zrzuty wybierane po jednym z systemowego wyboru zdjęć (do 5). Zamknięcie zablokowane w trakcie
 * wysyłki.
 */
@Composable
fun FeedbackDialog(screen: Screen?, onDismiss: () -> Unit, onSent: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val kind = remember { mutableStateOf("bug") }
    val attachLog = remember { mutableStateOf(true) }   // „bug" zaznacza dziennik (selectKind)
    val areaMenu = remember { mutableStateOf(false) }
    // The area starts as whatever Feedback.areaFor returns for the screen the dialog was opened
    // from.
    val area = remember { mutableStateOf(Feedback.areaFor(screen)) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    // Previews and their bytes are kept in step by index, so removing an attachment drops the same
    // position from both lists.
    val shots = remember { mutableStateListOf<Bitmap>() }
    val shotData = remember { mutableStateListOf<ByteArray>() }
    val sending = remember { mutableStateOf(false) }
    // A cancelled pick delivers a null uri and adds nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickFeedbackImages(listOf(uri), shotData, context, shots) }
    }
    // Back presses and outside taps are ignored while a send is running.
    AlertDialog(
        onDismissRequest = { if (!sending.value) onDismiss() },
        confirmButton = {
            FeedbackSendAction(scope, context.applicationContext, screen, onSent, sending, title, body, shotData, kind, area, attachLog)
        },
        dismissButton = { FeedbackCancelAction(onDismiss, sending) },
        title = FeedbackSingletons.reportTitle,
        text = { FeedbackDialogContent(shots, shotData, launcher, context, screen, kind, attachLog, areaMenu, area, title, body) },
        properties = formDialog,
    )
}
