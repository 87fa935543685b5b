/*
 * Holds reusable Compose content for buttons, labels, icons and placeholders, kept as top-level
 * values so callers can pass the same lambda straight into a slot parameter. Lambdas with a
 * RowScope receiver suit button-style content slots, which place their children side by side; the
 * plain ones suit label, placeholder or icon slots. No state is shared, and each lambda emits UI
 * only when invoked during composition.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val geoportalButtonContent: @Composable RowScope.() -> Unit = {
    Text("Geoportal")
}

internal val offRoadMapButtonContent: @Composable RowScope.() -> Unit = {
    Text("Pełna mapa śladów off-road →")
}

internal val notesLabel: @Composable () -> Unit = {
    Text("Uwagi")
}

/**
 * The content description gives an icon-only control a label that screen readers can announce.
 */
internal val recalculateIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, "Policz ponownie")
}

internal val calculateButtonContent: @Composable RowScope.() -> Unit = {
    Text("Policz")
}

internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Text("Zapisz")
}

/**
 * Same text as cancelShareButtonContent, but a separate value, so editing one leaves the other
 * unchanged.
 */
internal val cancelBlockButtonContent: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

internal val declineShareButtonContent: @Composable RowScope.() -> Unit = {
    Text("Nie udostępniaj")
}

internal val cancelShareButtonContent: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

internal val blockButtonContent: @Composable RowScope.() -> Unit = {
    Text("Zablokuj")
}

internal val notesPlaceholder: @Composable () -> Unit = {
    Text("np. kod do bramy, kontakt na miejscu")
}

/**
 * The 10.dp Spacer separates the drawable from the label along the row supplied by the RowScope
 * receiver.
 */
internal val photoButtonContent: @Composable RowScope.() -> Unit = {
    Ic(R.drawable.ic_camera, 22.dp)
    Spacer(Modifier.width(10.dp))
    Text("Zdjęcie", style = MaterialTheme.typography.titleMedium)
}

internal val sendButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Share, null, Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    FitText("Wyślij")
}
