package pl.solrerio.app

import android.content.Context

/** Pobiera listę zdjęć dla [target] z serwera; przy błędzie zwraca pustą listę. */
private suspend fun loadServerPhotos(context: Context, target: PhotoTarget): List<Photo> =
    runCatching { photos(Remote, context, target) }.getOrElse { emptyList() }
