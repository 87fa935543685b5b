/*
 * Builds a callback that passes the session's id to onOpenTrip when invoked.
 */
package pl.solrerio.app

fun openTripAction(onOpenTrip: (String) -> Unit, session: RemoteSession): () -> Unit {
    return { onOpenTrip(session.id) }
}
