/*
 * Lists duties from one month before today to three months after, catching exceptions.
 */
package pl.solrerio.app

import android.content.Context
import java.time.LocalDate

fun loadDuties(context: Context, today: LocalDate): Result<List<Duty>> = runCatching { DutyApi.list(context, today.minusMonths(1), today.plusMonths(3)) }
