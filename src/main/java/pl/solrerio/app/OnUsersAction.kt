/*
 * Wraps a callback as a no-argument function object that forwards each call.
 */
package pl.solrerio.app

private class OnUsersAction(private val onUsers: () -> Unit) : () -> Unit {
    override fun invoke() {
        onUsers()
    }
}
