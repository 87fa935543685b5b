/*
 * Renders a place's road-route summary as one icon line, running RouteLoader on the IO dispatcher
 * and storing positive distances in PlaceUi.roadKm.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Route line for a place: looks up the road distance once a location is known,
// shows its state and offers a retry.
@Composable
internal fun RouteRow(place: UserPlace, location: Location?, prefix: String? = null) {
    val ctx: Context = LocalContext.current
    var retry by remember { mutableIntStateOf(0) }
    // Result, error and busy flags are keyed on place.id, so switching places starts blank; second
    // is multiplied by 60 before fmtDuration, so 12.5 becomes 750.
    var res by remember(place.id) { mutableStateOf<Pair<Double, Double>?>(null) }
    var err by remember(place.id) { mutableStateOf<String?>(null) }
    var busy by remember(place.id) { mutableStateOf(false) }
    val hasLoc = location != null
    // Keyed on hasLoc rather than location, so later GPS fixes don't recompute; only a place
    // change, the first fix or a retry bump reruns it, using the location current at that moment.
    LaunchedEffect(place.id, hasLoc, retry) {
        if (location == null) return@LaunchedEffect
        // Already inside the place: no route needed
        if (covers(place, location.latitude, location.longitude)) {
            // The pair 0.0 to 0.0 marks being on site; both the text and the hidden retry button
            // test first == 0.0.
            res = 0.0 to 0.0
            return@LaunchedEffect
        }
        // err is cleared but res is kept, so during a retry the busy text shows instead of the
        // stale result.
        busy = true; err = null
        val r = withContext(Dispatchers.IO) { RouteLoader(ctx, location, place).run() }
        busy = false
        r.onSuccess { res = it; if (it.first > 0) PlaceUi.roadKm[place.id] = it.first }
            .onFailure { err = it.message ?: "błąd" }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        val r = res
        val txt = when {
            !hasLoc -> "czekam na GPS…"
            // Branch order matters: busy hides an old result, and a result takes precedence over
            // an error.
            busy -> "liczę trasę…"
            r != null && r.first == 0.0 -> "jesteś na miejscu"
            r != null -> "%.1f km · ".format(PL, r.first) +
                fmtDuration((r.second * 60).toLong())
            err != null -> "trasa: błąd ($err)"
            else -> "–"
        }
        IconLine(listOf(Seg(R.drawable.ic_car, (prefix?.let { "$it · " } ?: "") + txt)),
            Modifier.weight(1f), MaterialTheme.typography.bodyMedium)
        // The refresh control appears only after a finished attempt and never on site; when r is
        // null, r?.first is null and passes the last test.
        if (hasLoc && !busy && (r != null || err != null) && r?.first != 0.0) {
            if (err != null) TextButton(onClick = { retry++ }) { Text("ponów") }
            else IconButton(onClick = { retry++ }) {
                Icon(painterResource(R.drawable.ic_refresh), "oblicz ponownie") }
        }
    }
}
