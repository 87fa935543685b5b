package pl.solrerio.app

import android.content.Context

/** Wszystkie zapisane punkty "dom". */
suspend fun loadHomePlaces(ctx: Context): Result<List<UserPlace>> =
    runCatching { Remote.places(ctx).filter { it.kind == "home" } }
