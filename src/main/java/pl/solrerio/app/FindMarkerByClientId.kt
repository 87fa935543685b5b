package pl.solrerio.app

import android.content.Context

/** Znajdź punkt po clientId, przy błędzie null */
fun findMarkerByClientId(ctx: Context, clientId: String): Marker? =
    runCatching { Remote.markers(ctx).firstOrNull { it.clientId == clientId } }.getOrNull()
