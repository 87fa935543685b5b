package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Karta pozycji kosza: rodzaj, tytuł, opis, dni do trwałego usunięcia; przywróć i usuń trwale. */
@Composable
internal fun TrashCardContent(
    scope: CoroutineScope,
    ctx: Context,
    item: TrashItem,
    busy: MutableState<Boolean>,
    items: MutableState<List<TrashItem>?>,
    purging: MutableState<TrashItem?>,
) {
    Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(Modifier.background(MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.shapes.small)) {
                TrashItemLabel(item)
            }
            Text(item.title, style = MaterialTheme.typography.bodyLarge)
            if (item.subtitle.isNotBlank()) Text(item.subtitle, style = MaterialTheme.typography.bodySmall)
            Text(daysLeftLabel(item.daysLeft), style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = RestoreTrashItemStart(scope, busy, ctx, item, items), enabled = !busy.value,
            content = ComposableSingletonsTrash.restoreIcon)
        IconButton(onClick = PurgeTrashItemAction(item, purging), enabled = !busy.value,
            content = ComposableSingletonsTrash.purgeIcon)
    }
}
