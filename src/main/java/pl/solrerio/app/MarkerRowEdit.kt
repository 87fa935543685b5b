/*
 * Callable as a plain function; each call sets the editing state to this marker.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class MarkerRowEdit(
    private val marker: Marker,
    private val editing: MutableState<Marker?>,
) : () -> Unit {
    override fun invoke() = run { editing.value = marker }
}
