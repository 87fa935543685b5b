/*
 * Fetches the day note for the row's date, giving empty text on failure.
 */
package pl.solrerio.app

import android.content.Context

fun loadMileageExpandedDayNote(ctx: Context, row: MileageRow): String = runCatching { Remote.dayNote(ctx, row.date) }.getOrDefault("")
