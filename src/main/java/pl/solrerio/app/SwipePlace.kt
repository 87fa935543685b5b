/*
 * A list row that can be swiped: a swipe toward the end calls onEdit and a swipe toward the start
 * calls onDelete. Both directions are turned off together when canEdit is false. rememberSafeSwipe
 * supplies the dismiss state and a modifier, and both must go to the same SwipeToDismissBox. The
 * background under the row shows an edit or delete icon that depends on the direction being
 * dragged.
 */
package pl.solrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Wiersz listy z przesunięciem: w prawo – edycja, w lewo – usunięcie. Bez [canEdit] przesuwanie
 * jest wyłączone.
 */
@Composable
fun SwipePlace(
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    canEdit: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The callback calls onEdit for StartToEnd and onDelete for EndToStart, and does nothing for
    // any other value.
    val (state, sized) = rememberSafeSwipe { v ->
        if (v == SwipeToDismissBoxValue.StartToEnd) onEdit() else if (v == SwipeToDismissBoxValue.EndToStart) onDelete()
    }
    SwipeToDismissBox(
        state = state,
        modifier = modifier.then(sized),
        enableDismissFromStartToEnd = canEdit,
        enableDismissFromEndToStart = canEdit,
        backgroundContent = {
            val edit = state.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            SwipeBackground(edit) { IcText(if (edit) Icons.Filled.Edit else Icons.Filled.Delete, if (edit) "Edytuj" else "Usuń") }
        },
    ) { Box { content() } }
}

/** Tło przesuwanego wiersza: w prawo (start) kolor główny i treść z lewej, w lewo kolor błędu i treść z prawej. */
@Composable
internal fun SwipeBackground(start: Boolean, content: @Composable RowScope.() -> Unit) = Row(
    Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp))
        .background(if (start) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer)
        .padding(horizontal = 20.dp),
    horizontalArrangement = if (start) Arrangement.Start else Arrangement.End,
    verticalAlignment = Alignment.CenterVertically,
    content = content,
)
