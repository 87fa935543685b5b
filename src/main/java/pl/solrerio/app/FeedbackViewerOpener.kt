/*
 * Callable that opens the image viewer by storing the item id and its image count, clamped to at
 * least 1, in shared state.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

class FeedbackViewerOpener(
  private val item: FeedbackItem,
  private val viewer: MutableState<Pair<Int, Int>?>
) : () -> Unit {
  override fun invoke() {
    openViewer()
  }

  private fun openViewer() {
    viewer.value = item.id to maxOf(1, item.imageCount)
  }
}
