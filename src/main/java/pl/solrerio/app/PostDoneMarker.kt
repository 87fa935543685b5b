/*
 * Posts a done marker copied from tk's fields and returns Api.request's status code and body
 * unchecked, any throw becoming Result.failure.
 */
package pl.solrerio.app

import android.content.Context

import org.json.JSONObject

// Wysyła marker ze statusem "done" z danymi wpisu `tk` (client_id, lat/lon,
// note, whole).
internal suspend fun postDoneMarker(context: Context, tk: JSONObject): Result<Pair<Int, String>> = try {
    // Missing lat or lon yields NaN from optDouble, which put rejects by throwing, ending as
    // failure.
    Result.success(
        Api.request(
            Prefs(context),
            "POST",
            "/api/markers",
            JSONObject()
                .put("client_id", tk.optString("client_id"))
                .put("lat", tk.optDouble("lat")).put("lon", tk.optDouble("lon"))
                .put("note", tk.optString("note")).put("status", "done")
                .put("whole", tk.optBoolean("whole"))
                .toString().toByteArray()
        )
    )
} catch (e: Throwable) {
    Result.failure(e)
}
