/*
 * Shows a full-size image viewer for one feedback entry and adds thin helpers that write to or
 * read from Compose state holders. The viewer reads its bitmap and page index from state passed in
 * by the caller. When either value changes, the viewer recomposes: the spinner becomes the image,
 * or the counter updates. Each setter replaces the value its state holds, and that change drives
 * the recomposition.
 */
package pl.solrerio.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Content of the image viewer: a spinner while the bitmap loads, then the image,
// with a page counter at the bottom when there is more than one image.
@Composable
fun feedbackImageViewerContent(
    ticketId: Int,
    totalImages: Int,
    bitmapState: State<Bitmap?>,
    indexState: MutableIntState
) {
    // The Box centres the spinner and the image, while the counter sets its own BottomCenter
    // alignment.
    Box(contentAlignment = Alignment.Center) {
        // Reading the state during composition subscribes this composable, so a later bitmap write
        // recomposes it.
        val bitmap = feedbackImageViewerBitmap(bitmapState)
        // A null bitmap means the image is not loaded yet, and the spinner stays until the state
        // holds one.
        if (bitmap == null) {
            CircularProgressIndicator()
        } else {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Zgłoszenie #$ticketId",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        // No counter is shown for one image or none. The index is zero-based, so intValue 0 with 3
        // images reads "1 / 3".
        if (totalImages > 1) {
            Text(
                text = "${indexState.intValue + 1} / $totalImages – dotknij, by przejść dalej",
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The index from here appears in the viewer's counter after adding one.
 */
fun setFeedbackScreenIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setFeedbackScreenItems(state: MutableState<List<FeedbackItem>>, list: List<FeedbackItem>) {
    state.value = list
}

private fun setFeedbackScreenJsonItems(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

private fun setFeedbackScreenText(state: MutableState<String>, s: String) {
    state.value = s
}

fun setFeedbackScreenFilter(state: MutableState<String>, s: String) {
    state.value = s
}

fun setFeedbackScreenPair(state: MutableState<Pair<Int, Int>?>, pair: Pair<Int, Int>?) {
    state.value = pair
}

private fun feedbackCardBitmap(state: State<Bitmap?>): Bitmap? {
    return state.value
}

private fun setFeedbackDialogText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFeedbackDialogTitle(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFeedbackDialogBody(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFeedbackDialogHint(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFeedbackImageViewerIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * When called during composition, the caller is recomposed whenever this value changes.
 */
private fun feedbackImageViewerBitmap(state: State<Bitmap?>): Bitmap? {
    return state.value
}
