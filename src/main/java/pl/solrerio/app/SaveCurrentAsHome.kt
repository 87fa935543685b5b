package pl.solrerio.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Po zapisaniu bazy w [BaseHereDialog]: świeże miejsca z serwera (DocPlaces dostaje nową bazę),
 * zwraca następny klucz odświeżenia arkusza „Dom”.
 */
internal suspend fun saveCurrentAsHome(ctx: Context, refresh: Int): Int {
    withContext(Dispatchers.IO) { runCatching { Remote.refreshPlaces(ctx) } }
    return refresh + 1
}
