/*
 * Builds one feedback row of a lazy list by reading the item at the index, the shared "all" flag
 * and the admin preference. It hands FeedbackCard an opener that writes into the shared viewer
 * state and a status sender.
 */
package pl.solrerio.app

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FeedbackItemContent(
    private val items: List<FeedbackItem>,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val all: MutableState<Boolean>,
    private val viewer: MutableState<Pair<Int, Int>?>,
    private val reload: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(
        itemScope: LazyItemScope, index: Int,
    ) {
        val item = items[index]
        val allLoaded = all.value
        val admin = prefs.isAdmin
        val onOpen = remember(item) { FeedbackViewerOpener(item, viewer) }
        // Remembered per scope, context and item so recomposition keeps the same callback. Each
        // call launches updateFeedbackStatus with the shared reload counter.
        val onSend = remember(scope, ctx, item) { { st: String ->
            scope.launch { updateFeedbackStatus(ctx, item, st, reload) }; Unit
        } }
        FeedbackCard(item, allLoaded, admin, onOpen, onSend)
    }
}
