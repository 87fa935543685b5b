package pl.solrerio.app

import android.content.Context
import android.util.Log

/** Dziennik zdarzeń aplikacji: wpisy z czasem w tabeli events bazy [Db]; wysyłany przez [Api.sendLog]. */
object EventLog {
    fun add(ctx: Context, msg: String) {
        Log.i("EventLog", msg)
        Db.get(ctx).addEvent(System.currentTimeMillis(), msg)
    }
}
