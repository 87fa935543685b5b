/*
 * Shows a round button that starts or stops tracking. A null rec means nothing is recording: a tap
 * calls TrackingService.start with "manual", and a filled dot is shown. Otherwise a tap calls
 * TrackingService.stop, and the mark becomes a rounded square.
 */
package pl.solrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/** Okrągły przycisk nagrywania: kropka = start ręczny, kwadrat (podczas nagrywania) = koniec. */
@Composable
fun RecordButton(rec: SessionRow?, size: Dp) {
    // The context is read during composition because LocalContext cannot be read inside the click
    // lambda, which captures it instead.
    val ctx = LocalContext.current
    // The ring width is 0.06 × size, for example 2.88 dp for a 48 dp button.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .border(size * 0.06f, Color(0xFFE5484D), CircleShape)
            .clickable { if (rec == null) TrackingService.start(ctx, "manual") else TrackingService.stop(ctx) }
            .semantics { contentDescription = if (rec == null) "Nagrywaj" else "Zakończ nagrywanie" },
        contentAlignment = Alignment.Center,
    ) {
        // The mark is 0.45 × size, so 21.6 dp at 48 dp. While recording, its corner radius is 0.08
        // × size, which is 3.84 dp.
        Box(
            Modifier
                .size(size * 0.45f)
                .background(Color(0xFFE5484D), if (rec == null) CircleShape else RoundedCornerShape(size * 0.08f)),
        )
    }
}
