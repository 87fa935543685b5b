/*
 * Callable as a plain function; each call stores this marker in the removing state.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class MarkerRowRemove(
    private val marker: Marker,
    private val removing: MutableState<Marker?>,
) : () -> Unit {
    override fun invoke() = run { removing.value = marker }
}
