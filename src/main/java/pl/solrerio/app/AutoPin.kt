/*
 * Keeps the pinned places in Prefs in step with today's cached plan. The autoPinned list records
 * the pins this code added, so pins made by the user are never removed here.
 */
package pl.solrerio.app

import android.content.Context

object AutoPin {
    fun sync(ctx: Context) {
        val p = Prefs(ctx)
        val prev = p.autoPinned.toMutableList()
        var pins = p.pinnedPlaces

        // With auto-pinning off, only this code's own pins are dropped.
        if (!p.autoPinPlan) {
            if (prev.isEmpty()) return
            pins = pins.filter { it !in prev }
            prev.clear()
        } else {
            val plan = PlanCache.today(ctx)?.stops ?: emptyList()
            val needIds = plan
                .filter { it.visitedAt == null && !PlanCache.isMarked(ctx, "vis_${it.id}") }
                .map { it.placeId }
                .distinct()

            for (id in needIds) {
                if (id !in pins) {
                    pins = pins + id
                    prev.add(id)
                }
            }
            // Loops over a copy because prev shrinks inside the loop.
            for (id in prev.toList()) {
                if (id !in needIds) {
                    pins = pins - id
                    prev.remove(id)
                }
            }
        }

        // Saves and bumps pinVersion only on an actual change, so repeated calls trigger no
        // refresh.
        if (pins != p.pinnedPlaces || prev != p.autoPinned) {
            p.pinnedPlaces = pins
            p.autoPinned = prev
            PlaceUi.pinVersion.intValue++
        }
    }
}
