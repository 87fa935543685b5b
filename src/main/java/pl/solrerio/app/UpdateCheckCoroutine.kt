package pl.solrerio.app

import android.content.Context

// Sprawdzenie aktualizacji; wyjątek trafia do Result zamiast zostać rzucony.
internal suspend fun updateCheckCoroutine(
    ctx: Context,
) = runCatching { Updater.check(ctx) }
