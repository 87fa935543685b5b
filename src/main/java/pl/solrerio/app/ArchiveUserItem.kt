/*
 * Renders one AdminUser from items as a card with the user's name, role and active flag. A lazy
 * list calls invoke with the row index.
 */
package pl.solrerio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Row of the admin users list: a full-width card that opens the users section when tapped.
class ArchiveUserItem(
    private val items: List<AdminUser>,
    private val onUsers: () -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val user: AdminUser = items[index]
        // Keyed only on onUsers, so every row shares the same action and the tapped user is not
        // passed along.
        val onClick: () -> Unit = remember(onUsers) { { onUsers.invoke() } }
        val modifier: Modifier = Modifier.fillMaxWidth()
        Card(modifier.clickable(onClick = onClick)) {
            Column(Modifier.fillMaxWidth().padding(14.dp)) {
                Text(user.displayName, fontWeight = FontWeight.Bold)
                // The role is followed by tak or nie depending on the active flag.
                Text(
                    user.role + " · aktywny: " + (if (user.active) "tak" else "nie"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
