package pl.solrerio.app

import android.content.Context

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Po wysłaniu markera zwiększa licznik `reload`, by odświeżyć kartę.
internal suspend fun reloadTeamActivity(context: Context, tk: JSONObject, reload: MutableIntState) {
    withContext(Dispatchers.IO) { postDoneMarker(context, tk) }
    // Increments even when the post failed, because its Result is ignored.
    reload.intValue += 1
}
