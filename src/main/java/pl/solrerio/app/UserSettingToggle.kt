/*
 * Sets one boolean key in a user's settings through usersScreenRun, then toasts a message built
 * from the response's sync or removed counts.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class UserSettingToggle(
    private val ctx: Context,
    private val user: AdminUser,
    private val scope: CoroutineScope,
    private val reload: MutableIntState,
) : (String, Boolean) -> Unit {
    override fun invoke(key: String, on: Boolean) {
        // Written by the remote block and read by the completion block; if it stays blank, no
        // toast is shown.
        var msg = ""
        usersScreenRun(scope, ctx, reload, {
            val res = Remote.adminSettings(ctx, user.id, JSONObject().put(key, on))
            res.optJSONObject("sync")?.let {
                msg = "Udostępniono farmy: ${it.optInt("added")} nowych, ${it.optInt("adopted")} połączonych z farmami testera"
            }
            // Overrides any sync message when both keys are present; the kept count is appended
            // only when above zero.
            if (res.has("removed")) msg = "Usunięto kopie farm: ${res.optInt("removed")}" +
                (if (res.optInt("kept") > 0) ", zostało u testera: ${res.optInt("kept")}" else "")
        }) { if (msg.isNotBlank()) Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
    }
}
