/*
 * Fetches visits for the row's first seven date characters, giving an empty map on failure.
 */
package pl.solrerio.app

import android.content.Context

fun loadMileageEditVisits(ctx: Context, row: MileageRow): Map<Pair<String, String>, String> = runCatching { Remote.visits(ctx, row.date.take(7)) }.getOrDefault(emptyMap())
