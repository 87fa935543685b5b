/*
 * Lists the given accounts in a dialog, and tapping one records it as the transfer target and
 * opens a second confirmation dialog on top. The confirmation text names the source account and
 * the chosen target, and its button passes the target id, an optional list of location ids and the
 * target name to onConfirm. Dismissing the list calls onDismiss, while dismissing the confirmation
 * only hides it. All selections live in remembered Compose state, so they survive recomposition.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Moves locations of one account to another account; asks for confirmation before transferring.
@Composable
fun TransferDialogSimple(
    user: AdminUser,
    users: List<AdminUser>,
    onDismiss: () -> Unit,
    onConfirm: (targetId: Int, placeIds: List<Int>?, targetName: String) -> Unit,
) {
    var places by remember { mutableStateOf<List<TransferPlace>>(emptyList()) }
    var queryText by remember { mutableStateOf("") }
    // Stays null until an account button is tapped, and targetName and the confirm action both
    // depend on it.
    var selectedId by remember { mutableStateOf<Int?>(null) }
    // When set, everything of the account is transferred instead of the selected locations
    var allSelected by remember { mutableStateOf(true) }
    var targetNewName by remember { mutableStateOf("") }
    var showConfirm by remember { mutableStateOf(false) }
    val selectedPlaces = remember { mutableStateListOf<Int>() }

    // Recomputed on every recomposition and falls back to an empty name when no account with
    // selectedId is in users.
    val targetName = users.firstOrNull { it.id == selectedId }?.name.orEmpty()

    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column {
                // Each button sets the target and opens the confirmation in the same click, so the
                // confirmation never appears without a selected id.
                users.forEach { target ->
                    TextButton(onClick = {
                        selectedId = target.id
                        showConfirm = true
                    }) { Text(target.name) }
                }
            }
        },
        confirmButton = {},
    )

    // The list dialog stays composed underneath, so closing the confirmation returns to the
    // account list.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            text = {
                Text(
                    if (allSelected) "Przekazać WSZYSTKIE lokalizacje, obiekty i zadania konta ${user.name} na $targetName?"
                    else "Przekazać wybrane lokalizacje (${selectedPlaces.size}) konta ${user.name} na $targetName?"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    selectedId?.let { target ->
                        val placeIds: List<Int>? = if (allSelected) null else selectedPlaces.toList()
                        // A null placeIds means the whole account, while toList hands over a
                        // separate copy of the selected ids rather than the live state list.
                        onConfirm(target, placeIds, targetName)
                    }
                }) { Text("Przekaż") }
            },
        )
    }
}
