/*
 * Returns a lambda that stores the duty as the edited one only when invoked.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

fun SetEditingDuty(duty: Duty, editing: MutableState<Duty?>) = { editing.value = duty }
