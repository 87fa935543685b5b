package pl.solrerio.app

import android.content.Context

/** Reguły drużyn + licznik z Feedback.badge, przy błędzie 0 to 0 */
fun teamsCheckAndBadge(prefs: Prefs, ctx: Context): Pair<Int, Int> {
    // A failure in the team rules is swallowed, so the badge is still read.
    if (prefs.teams.isNotEmpty()) runCatching { TeamEvents.check(ctx) }
    return runCatching { Feedback.badge(ctx) }.getOrDefault(0 to 0)
}
