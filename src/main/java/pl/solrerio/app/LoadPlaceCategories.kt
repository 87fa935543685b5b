package pl.solrerio.app

import android.content.Context

/** Pobiera kategorie miejsc; błąd zwracany w [Result]. */
suspend fun loadPlaceCategories(context: Context): Result<Pair<List<PlaceCategory>, Map<String, String>>> =
    runCatching { Remote.categories(context) }
