package pl.solrerio.app

import android.content.Context

/**
 * Pytanie o stan licznika po przejeździe. Odpowiedź czeka w SharedPreferences "odo_ask" pod kluczem
 * "end_<id przejazdu>" (km), aż przejazd trafi na serwer; wtedy [flush] ją wysyła.
 */
object OdoAsk {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("odo_ask", Context.MODE_PRIVATE)

    /** Wywoływane po wysłaniu przejazdu: wysyła czekający stan licznika; po błędzie zostaje do następnego razu. */
    fun flush(ctx: Context, id: String) {
        val km = sp(ctx).getLong("end_$id", -1L).takeIf { it >= 0 } ?: return
        runCatching { Remote.setOdometerEnd(ctx, id, km) }.onSuccess { sp(ctx).edit().remove("end_$id").apply() }
    }
}
