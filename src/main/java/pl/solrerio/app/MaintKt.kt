/*
 * 24-hour hours:minutes pattern that Maint.untilText uses for the window end.
 */
package pl.solrerio.app

import java.time.format.DateTimeFormatter

internal val MAINT_HM_FMT = DateTimeFormatter.ofPattern("HH:mm", PL)
