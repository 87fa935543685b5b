/*
 * Wraps a Compose state so each write through value also copies it into Kept.values under the key.
 */
package pl.solrerio.app

import androidx.compose.runtime.MutableState

internal class KeptState<T>(private val key: String, private val inner: MutableState<T>) : MutableState<T> {
    override var value: T
        get() = inner.value
        set(v) { inner.value = v; Kept.values[key] = v }
    override fun component1(): T = inner.component1()
    override fun component2(): (T) -> Unit = { value = it }
}
