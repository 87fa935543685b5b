/*
 * Lets a plain lambda act as a task success listener, forwarding the result unchanged.
 */
package pl.solrerio.app

import com.google.android.gms.tasks.OnSuccessListener

/** Adapter funkcji na OnSuccessListener. */
private class OnSuccessAdapter(private val f: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) { f(result) }
}
