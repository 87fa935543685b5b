/*
 * Opens a URI in an external app through a view intent, and shows a short toast naming the URI if
 * no activity can be started.
 */
package pl.solrerio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Otwiera adres w zewnętrznej aplikacji (przeglądarce). */
fun Context.openExternal(u: Uri) {
    // The new-task flag lets this work when the receiver is not an Activity; any exception,
    // including no matching app, falls through to the toast.
    try { startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: Exception) { Toast.makeText(this, "Brak aplikacji do otwarcia: $u", Toast.LENGTH_SHORT).show() }
}
