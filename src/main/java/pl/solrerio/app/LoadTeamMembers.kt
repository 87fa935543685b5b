/*
 * Fetches members of the state's current team; any exception yields an empty list.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

fun loadTeamMembers(context: Context, team: MutableState<Int>) = runCatching { Remote.teamMembers(context, team.value) }.getOrElse { emptyList() }
