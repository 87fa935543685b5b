/*
 * Builds a lazy-list item renderer: for each index it looks up that item in the captured list and
 * draws TrashCardContent in a full-width Card, handing every card the same scope, context and
 * busy, list and purging states.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/** Treść pozycji items{} listy kosza: Card na pełną szerokość z TrashCardContent dla pozycji o danym indeksie. */
internal class TrashItemContent(
    private val items: List<TrashItem>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val busyState: MutableState<Boolean>,
    private val itemsState: MutableState<List<TrashItem>?>,
    private val purgingState: MutableState<TrashItem?>
) {
    /**
     * The index must lie within items, because items[index] throws outside 0 until items.size.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        Card(Modifier.fillMaxWidth()) {
            TrashCardContent(scope, ctx, item, busyState, itemsState, purgingState)
        }
    }
}
