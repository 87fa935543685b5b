package pl.solrerio.app

import android.content.Context

/** Pobiera cele udostępniania miejsca; błąd zwracany w [Result]. */
suspend fun loadShareTargets(context: Context): Result<List<Pair<Int, String>>> =
    runCatching { Remote.shareTargets(context) }
