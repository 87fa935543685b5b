/*
 * Draws the small label for a trash entry: the text comes from trashKindLabel for the item's kind,
 * padded and styled as labelSmall in the current Material theme's onSecondaryContainer color.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TrashItemLabel(item: TrashItem) {
    Text(
        trashKindLabel(item.kind),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelSmall,
    )
}
