/*
 * Loads a shot's thumbnail at size 240, returning null on any failure.
 */
package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap

internal fun thumbAt240(context: Context, shot: DocShot): Bitmap? = try { thumbFor(context, shot.uri, 240) } catch (_: Throwable) { null }
