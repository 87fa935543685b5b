/*
 * Private helpers unwrap or assign Compose state holders, and a composable draws feedback filter
 * chips into a flow row. Each status chip is selected when the shared filter state equals its key,
 * and a click passes that key to setFeedbackScreenFilter. Admins get one more chip that flips the
 * showAll state, and its label follows that state.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * These helpers only read or assign the holder's value; a read made during composition subscribes
 * the caller to later changes.
 */
private fun MutableIntState.readInt(): Int = intValue

private fun MutableState<Boolean>.readBool(): Boolean = value

private fun MutableState<Boolean>.writeBool(value: Boolean) { this.value = value }

private fun MutableState<List<FeedbackItem>>.readFeedback(): List<FeedbackItem> = value

private fun MutableState<List<JSONObject>>.readJson(): List<JSONObject> = value

private fun MutableState<String>.readText(): String = value

private fun MutableState<Boolean>.readShowAll(): Boolean = value

private fun MutableState<Boolean>.writeShowAll(value: Boolean) { this.value = value }

private fun MutableState<String>.readFilter(): String = value

private fun MutableState<Boolean>.readExpanded(): Boolean = value

private fun MutableState<Boolean>.writeExpanded(value: Boolean) { this.value = value }

private fun MutableState<Pair<Int, Int>>.readPair(): Pair<Int, Int> = value

// Status filter chips; admins also get a toggle between all entries and only their own.
@Composable
private fun FlowRowScope.feedbackFilterChips(prefs: Prefs, filter: MutableState<String>, showAll: MutableState<Boolean>) {
    // The empty key backs the all-statuses chip, so at most one of these three chips matches the
    // filter.
    for ((key, label) in listOf("open" to "Otwarte", "done" to "Zrobione", "" to "Wszystkie")) {
        // The click lambda is remembered per key, so each chip reuses one instance across
        // recompositions.
        FilterChip(
            selected = filter.readFilter() == key,
            onClick = remember(key) { { setFeedbackScreenFilter(filter, key) } },
            label = { Text(label) }
        )
    }
    if (prefs.isAdmin) {
        // The remembered lambda reads showAll when clicked, so it toggles from the current value
        // though it is built once.
        FilterChip(
            selected = showAll.readShowAll(),
            onClick = remember { { showAll.writeShowAll(!showAll.readShowAll()) } },
            label = { Text(if (showAll.readShowAll()) "Wszystkich" else "Tylko moje") }
        )
    }
}
