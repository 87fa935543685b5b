/*
 * Renders one settings row that shows whether a place is shared and lets the user toggle it, and
 * defines small helpers that each write one value into a Compose state holder. The row builds its
 * subtitle from shared, reshareStatus and place.readOnly. Its switch hands the turn-on case to
 * applyShare, together with the pendingShare flag that also gates the switch. The setters only
 * assign: composables reading the same holder recompose after each write, so callers can change
 * screen state by passing that holder in.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
/**
 * Wiersz przełącznika udostępniania z podpisem o skutku: komu miejsce jest widoczne
 * i czy mogą je zmieniać (zależnie od blokady zmian).
 */
private fun placeShareRowContent(
    shared: Boolean,
    pendingShare: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    place: UserPlace,
    reshareStatus: String,
    toast: () -> Unit,
    readOnlyOnCreate: MutableState<Boolean>,
) {
    // The 48dp minimum height still lets the row grow when the subtitle wraps onto more lines.
    Row(
        Modifier
            .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it and read only the texts.
        Icon(
            painterResource(R.drawable.ic_link),
            null,
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column all the width left after the icon, spacer and switch,
        // which keeps the switch at the row's end.
        Column(Modifier.weight(1f)) {
            Text("Udostępnianie", style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold)
            // place.readOnly matters only when shared is true; for example shared true with
            // readOnly false gives "widzą ją: " + reshareStatus + " (mogą ją zmieniać; wyłączysz
            // to blokadą zmian)", while shared false ignores both reshareStatus and readOnly.
            Text(
                if (shared) "widzą ją: $reshareStatus" +
                        if (place.readOnly) " (tylko do odczytu – blokada zmian)"
                        else " (mogą ją zmieniać; wyłączysz to blokadą zmian)"
                else "wyłączone – widzisz ją tylko Ty",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Włączenie przechodzi przez [applyShare]; wyłączenie ustawia tylko flagę
        // [readOnlyOnCreate].
        Switch(
            shared,
            onCheckedChange = { want ->
                if (want) applyShare(scope, pendingShare, context, reshareStatus, toast, place, true)
                else readOnlyOnCreate.value = true
            },
            // Przełącznik nieaktywny, dopóki ustawiona jest flaga [pendingShare].
            enabled = !pendingShare.value,
        )
    }
}

/**
 * Unlike most setters here this one is public; writing intValue notifies composables that read the
 * same holder.
 */
fun setPlaceDetailsIndex(dialog: MutableIntState, value: Int) { dialog.intValue = value }

/**
 * Passing null clears the stored weather.
 */
private fun setQuickInfoWeather(weather: MutableState<Weather?>, value: Weather?) { weather.value = value }

private fun setQuickInfoVisit(visit: MutableState<PlaceVisit?>, value: PlaceVisit?) { visit.value = value }

private fun setVisitsList(visits: MutableState<List<PlaceVisit>?>, value: List<PlaceVisit>?) { visits.value = value }

private fun setWeatherData(data: MutableState<Weather?>, value: Weather?) { data.value = value }

private fun setWeatherText(msg: MutableState<String?>, value: String?) { msg.value = value }

private fun setRouteIndex(result: MutableIntState, value: Int) { result.intValue = value}

/**
 * A null value clears the stored coordinate pair.
 */
private fun setRoutePair(myLocation: MutableState<Pair<Double, Double>?>, value: Pair<Double, Double>?){ myLocation.value = value }

private fun setRouteText(error: MutableState<String?>, value: String?) { error.value = value }

/**
 * Public, like setNoteDraft below, so code outside this file can change the note state directly.
 */
fun setNoteText(noteText: MutableState<String>, value: String) { noteText.value = value }

fun setNoteDraft(noteDraft: MutableState<String>, value: String) { noteDraft.value = value }

private fun setParcelList(data: MutableState<List<Parcel>?>, value: List<Parcel>?) { data.value = value }

/**
 * Passing null clears the message, following the same pattern as setWeatherText and setRouteText.
 */
private fun setParcelText(error: MutableState<String?>, value: String?) { error.value = value }
