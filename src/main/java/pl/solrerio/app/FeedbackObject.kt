package pl.solrerio.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Zgłoszenia: lokalna kolejka niewysłanych (SharedPreferences "feedback", klucz "pending") i sprawdzanie odpowiedzi. */
object Feedback {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("feedback", Context.MODE_PRIVATE)

    /** Zgłoszenia czekające na wysłanie; nieczytelna kolejka liczy się jako pusta. */
    fun pending(ctx: Context): List<JSONObject> = runCatching {
        val a = JSONArray(sp(ctx).getString("pending", "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }
    }.getOrDefault(emptyList())

    /** Okresowy FeedbackCheckWorker; kolejkuje go tu część „zgłoszenia" (issue 14) razem z check(). */
    fun schedule(ctx: Context) {}
}
