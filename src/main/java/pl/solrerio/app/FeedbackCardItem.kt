/*
 * Draws one lazy-list row as a card: the row index picks a JSON object from the list given at
 * construction, and FeedbackItemSummary renders it on the theme's surfaceVariant colour.
 */
package pl.solrerio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import org.json.JSONObject

class FeedbackCardItem(
    private val items: List<JSONObject>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(
        itemScope: LazyItemScope, index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val obj = items[index]
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) { FeedbackItemSummary(obj) }
    }
}
