/*
 * Shows a place's tracks as an embedded server page filling the screen; open starts it with the
 * place id and a reference string.
 */
package pl.solrerio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier

/** „Zarządzane”: ślady obiektu (z identyfikatorem ewidencyjnym albo nazwą) na mapie serwera. */
class FarmTracksActivity : ComponentActivity() {
    companion object {
        fun open(ctx: Context, placeId: Int, ref: String) {
            // FLAG_ACTIVITY_NEW_TASK lets open be called with a non-activity context.
            ctx.startActivity(Intent(ctx, FarmTracksActivity::class.java).putExtra("place_id", placeId)
                .putExtra("ref", ref).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing place_id becomes 0 and a missing ref becomes empty; Uri.encode keeps
        // characters such as "&" or spaces in ref from breaking the query.
        val url = Remote.pageUrl(this, "/?embed=1&tracks=${intent.getIntExtra("place_id", 0)}" +
            "&ref=" + Uri.encode(intent.getStringExtra("ref") ?: ""))
        setContent { ServerPage(url, Modifier.fillMaxSize()) }
    }
}
