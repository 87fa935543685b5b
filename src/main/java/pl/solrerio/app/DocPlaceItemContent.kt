/*
 * Renders one row of a lazy list of places. The place name takes all the width left over. When a
 * current position is given, a small distance label follows the name. Tapping anywhere on the row
 * passes that place to onPick.
 */
package pl.solrerio.app

import android.location.Location

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DocPlaceItemContent(
    private val items: List<DocPlace>,
    private val onPick: (DocPlace) -> Unit,
    private val here: Location?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val p = items[index]
        // clickable comes before padding, so the padded area also responds to taps.
        Row(Modifier.fillMaxWidth().clickable { onPick(p) }.padding(vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(p.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // With here null the row shows only the name.
            if (here != null) Text(distLabel(p.distanceM(here.latitude, here.longitude)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
