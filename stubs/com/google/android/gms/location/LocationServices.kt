/*
 * Stand-in for Google Play services' fused location provider (a host program on a phone; under
 * Robolectric its client fails): the client hands on to Android's LocationManager (GPS), whose fixes
 * a test or the start feeds through Robolectric's ShadowLocationManager. Only the calls the app makes
 * are answered: the last fix, one current fix, and location updates (on the given looper or
 * executor) with their removal. A test feeds a fix (it reaches every request and becomes the last
 * known fix):
 *
 *     shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(
 *         Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.2; longitude = 21.0; accuracy = 5f; time = System.currentTimeMillis() })
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

object LocationServices {
    private val listeners = HashMap<LocationCallback, LocationListener>()

    @JvmStatic
    fun getFusedLocationProviderClient(ctx: Context): FusedLocationProviderClient {
        val lm = ctx.getSystemService(LocationManager::class.java)
        fun last(): Location? = runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
        return Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
            arrayOf(FusedLocationProviderClient::class.java)) { self, m, args ->
            val a = args ?: emptyArray()
            when (m.name) {
                "getLastLocation" -> Tasks.forResult(last())
                "getCurrentLocation" -> last()?.let { Tasks.forResult(it) } ?: TaskCompletionSource<Location>().also { t ->
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, object : LocationListener {
                        override fun onLocationChanged(l: Location) { lm.removeUpdates(this); t.trySetResult(l) }
                    }, Looper.getMainLooper())
                }.task
                "requestLocationUpdates" -> {
                    val cb = a.firstOrNull { it is LocationCallback } as LocationCallback?
                    if (cb != null) {
                        val l = LocationListener { cb.onLocationResult(LocationResult.create(listOf(it))) }
                        synchronized(listeners) { listeners[cb] = l }
                        // the callback runs on the caller's executor, else on its looper
                        val ex = a.firstOrNull { it is Executor } as Executor?
                        if (ex != null) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, ex, l)
                        else lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, l,
                            a.firstOrNull { it is Looper } as Looper? ?: Looper.getMainLooper())
                    }
                    Tasks.forResult<Void>(null)
                }
                "removeLocationUpdates" -> {
                    synchronized(listeners) { listeners.remove(a.firstOrNull()) }?.let { lm.removeUpdates(it) }
                    Tasks.forResult<Void>(null)
                }
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === a.firstOrNull()
                "toString" -> "FusedLocationProviderClient (stand-in)"
                else -> Tasks.forException<Void>(UnsupportedOperationException(m.name))
            }
        } as FusedLocationProviderClient
    }
}
