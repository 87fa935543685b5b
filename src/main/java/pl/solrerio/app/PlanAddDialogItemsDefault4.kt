/*
 * Renders one row of a lazy list of DocPlace entries as a full-width button that passes that
 * place's id to onPick.
 */
package pl.solrerio.app

import android.location.Location
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class PlanAddDialogItemsDefault4(
    val items: List<DocPlace>,
    val onPick: (Int) -> Unit,
    val here: Location?
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        TextButton(onClick = { onPick(p.id) }, modifier = Modifier.fillMaxWidth()) {
            // A non-null team name follows a middle dot, and weight(1f) gives the name the width
            // left beside the distance.
            Text("${p.name}${if (p.teamName != null) " · ${p.teamName}" else ""}",
                modifier = Modifier.weight(1f))
            // Without a known location, no distance is shown.
            if (here != null) Text(fmtDist(p.distanceM(here.latitude, here.longitude)),
                style = MaterialTheme.typography.labelSmall)
        }
    }
}
