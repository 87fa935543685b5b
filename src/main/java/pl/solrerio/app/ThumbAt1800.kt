package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap

// duza klatka podgladu kadru; blad odczytu -> null
internal fun thumbAt1800(context: Context, shot: DocShot): Bitmap? = try { thumbFor(context, shot.uri, 1800) } catch (_: Throwable) { null }
