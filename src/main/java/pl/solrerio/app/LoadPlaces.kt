package pl.solrerio.app

import android.content.Context

/** Pobierz zarządzane miejsca; błąd zwracany jako Result. */
internal suspend fun loadPlaces(ctx: Context): Result<List<UserPlace>> = runCatching { Remote.places(ctx) }
