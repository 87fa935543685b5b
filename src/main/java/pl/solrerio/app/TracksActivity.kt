package pl.solrerio.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier

/** Mapa serwera dla jednego miejsca: rysowanie obrysu ([ACT_EDIT_AREA]) albo widok katastralny ([ACT_GEO]). */
class TracksActivity : ComponentActivity() {
    companion object {
        const val ACT_EDIT_AREA = "draw"
        const val ACT_GEO = "geo"

        fun open(ctx: Context, placeId: Int, act: String) {
            ctx.startActivity(Intent(ctx, TracksActivity::class.java).putExtra("place_id", placeId)
                .putExtra("act", act).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = Remote.pageUrl(this, "/?embed=1&${intent.getStringExtra("act") ?: ACT_GEO}=${intent.getIntExtra("place_id", 0)}")
        setContent { ServerPage(url, Modifier.fillMaxSize()) }
    }
}
