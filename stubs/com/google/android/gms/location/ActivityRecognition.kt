/*
 * Stand-in for Google Play services' activity recognition (a host program on a phone; under
 * Robolectric its client fails). The client records what the app asks for: the PendingIntent of
 * each transition request with its transitions, and the PendingIntent of the periodic readings.
 * A test or the start then plays Play services' part:
 *
 *     ActivityRecognition.deliverTransition(ctx, DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
 *     ActivityRecognition.deliverActivity(ctx, DetectedActivity.IN_VEHICLE, 80)
 *
 * Each sends the app's receiver (through the recorded PendingIntent) the result that
 * ActivityTransitionResult / ActivityRecognitionResult.extractResult read, and returns how many
 * registrations got it (a transition reaches only requests that hold it). The broadcast runs when
 * the main looper runs (under Robolectric: shadowOf(Looper.getMainLooper()).idle()).
 */
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy

object ActivityRecognition {
    private val transitions = LinkedHashMap<PendingIntent, List<ActivityTransition>>()
    private val readings = LinkedHashMap<PendingIntent, Long>()
    /** The app whose requests are kept; a new app process (each Robolectric test) starts with none. */
    private var app: Context? = null

    private fun forApp(ctx: Context) = synchronized(this) {
        if (app !== ctx.applicationContext) { app = ctx.applicationContext; transitions.clear(); readings.clear() }
    }

    @JvmStatic
    fun getClient(ctx: Context): ActivityRecognitionClient {
        forApp(ctx)
        return Proxy.newProxyInstance(ActivityRecognitionClient::class.java.classLoader,
            arrayOf(ActivityRecognitionClient::class.java)) { self, m, args ->
            val a = args ?: emptyArray()
            synchronized(this) {
                when (m.name) {
                    "requestActivityTransitionUpdates" ->
                        transitions[a[1] as PendingIntent] = (a[0] as ActivityTransitionRequest).transitions
                    "removeActivityTransitionUpdates" -> transitions.remove(a[0])
                    "requestActivityUpdates" -> readings[a[1] as PendingIntent] = a[0] as Long
                    "removeActivityUpdates" -> readings.remove(a[0])
                    "hashCode" -> return@newProxyInstance System.identityHashCode(self)
                    "equals" -> return@newProxyInstance self === a.firstOrNull()
                    "toString" -> return@newProxyInstance "ActivityRecognitionClient (stand-in)"
                    else -> return@newProxyInstance Tasks.forException<Void>(UnsupportedOperationException(m.name))
                }
            }
            Tasks.forResult<Void>(null)
        } as ActivityRecognitionClient
    }

    /** Play services forgets the app's requests (the phone restarted). */
    fun forget() = synchronized(this) { transitions.clear(); readings.clear() }

    /** Play services saw [activityType] begin (ENTER) or end (EXIT) just now. */
    fun deliverTransition(ctx: Context, activityType: Int, transitionType: Int): Int {
        forApp(ctx)
        val event = ActivityTransitionEvent(activityType, transitionType, SystemClock.elapsedRealtimeNanos())
        val to = synchronized(this) {
            transitions.filterValues { list -> list.any { it.activityType == activityType && it.transitionType == transitionType } }.keys.toList()
        }
        for (pi in to) pi.send(ctx, 0, Intent().also {
            SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(event)), it,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        })
        return to.size
    }

    /** A periodic reading: [activityType] with [confidence] (0–100). */
    fun deliverActivity(ctx: Context, activityType: Int, confidence: Int): Int {
        forApp(ctx)
        val res = ActivityRecognitionResult(DetectedActivity(activityType, confidence),
            System.currentTimeMillis(), SystemClock.elapsedRealtime())
        val to = synchronized(this) { readings.keys.toList() }
        for (pi in to) pi.send(ctx, 0, Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", res))
        return to.size
    }
}

/** The request as the app builds it (ActivityTransitionRequest(transitions)), kept readable here. */
class ActivityTransitionRequest(val transitions: List<ActivityTransition>)
