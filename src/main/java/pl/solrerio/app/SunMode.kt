package pl.solrerio.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

object SunMode {
    // Hysteresis: daylight ≥ ON flips to sun mode, ≤ OFF flips off.
    private const val ON_LUX = 6000f
    private const val OFF_LUX = 2500f
    private const val HOLD_MS = 8_000L

    private val luxState = mutableFloatStateOf(-1f) // -1 = unknown / no sensor
    internal fun setLux(v: Float) { luxState.floatValue = v }
    val lux: Float get() = luxState.floatValue
    val offLux get() = OFF_LUX
    val onLux get() = ON_LUX

    fun available(ctx: Context): Boolean =
        ctx.getSystemService(SensorManager::class.java)?.getDefaultSensor(Sensor.TYPE_LIGHT) != null

    fun set(ctx: Context, on: Boolean) {
        UiState.sunMode = on
        Prefs(ctx).sunMode = on
        // With auto on, a manual toggle is remembered as an override;
        // with auto off, the toggle is the setting itself.
        override =
            if (Prefs(ctx).sunAuto) on else null
    }
    fun toggle(ctx: Context) = set(ctx, UiState.sunMode != true)

    private var want: Boolean? = null
    private var since = 0L
    // Direction of the last manual toggle made with auto on; cleared as soon
    // as the light points the other way.
    private var override: Boolean? = null

    // Called once a second by Watcher while the lifecycle is started.
    internal fun tick(ctx: Context) {
        val l = lux
        // Negative lux means no reading (no sensor, or stopped); want and since are kept as they
        // are.
        if (l < 0f) return
        val w = when { l >= ON_LUX -> true; l <= OFF_LUX -> false; else -> null }
        // Lux between OFF_LUX and ON_LUX resets the hold, so a switch needs HOLD_MS of continuous
        // light on one side of the band, e.g. 7000 lux for 8 s.
        if (w == null) { want = null; since = 0L; return }
        if (override != null && override != w) override = null
        // The first tick on a new side only starts the clock; the switch comes on a later tick,
        // about 8 ticks on at the 1 s rate.
        if (want != w) { want = w; since = SystemClock.elapsedRealtime(); return }
        // By now any override disagreeing with w was cleared, so a non-null override matches the
        // light and blocks the auto write.
        if (override != w && SystemClock.elapsedRealtime() - since >= HOLD_MS && UiState.sunMode != w) {
            UiState.sunMode = w
            Prefs(ctx).sunMode = w
        }
    }

    @Composable
    private fun Listen() {
        val ctx = LocalContext.current
        val owner = LocalLifecycleOwner.current
        DisposableEffect(owner) {
            val sm = ctx.getSystemService(SensorManager::class.java)
            val light = sm?.getDefaultSensor(Sensor.TYPE_LIGHT)
            if (sm == null || light == null) return@DisposableEffect onDispose {}
            val cb = object : SensorEventListener {
                // values[0] of a light sensor event is the lux reading.
                override fun onSensorChanged(e: SensorEvent) { e.values.firstOrNull()?.let { setLux(it) } }
                override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
            }
            var registered = false
            fun start() {
                if (!registered) {
                    sm.registerListener(cb, light, SensorManager.SENSOR_DELAY_NORMAL)
                    registered = true
                }
            }
            fun stop() {
                if (registered) { sm.unregisterListener(cb); registered = false }
                // Drives tick into its early return until listening resumes.
                setLux(-1f) // reading becomes unknown while not listening
            }
            // Listen only while started; unregister on stop and on teardown.
            val obs = LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_START) start()
                else if (e == Lifecycle.Event.ON_STOP) stop()
            }
            owner.lifecycle.addObserver(obs)
            // addObserver already replays ON_START to a new observer when started; the registered
            // flag makes this second start() a no-op.
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) start()
            onDispose { owner.lifecycle.removeObserver(obs); stop() }
        }
    }

    // Registers the sensor only while Automatic (sunAuto) is on, and runs the
    // auto switch once a second while the lifecycle is started.
    @Composable
    fun Watcher() {
        val ctx = LocalContext.current
        if (!Prefs(ctx).sunAuto) return // off → zero sensor work, prefs untouched
        Listen()
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        androidx.compose.runtime.LaunchedEffect(lifecycle) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) { tick(ctx); kotlinx.coroutines.delay(1_000) }
            }
        }
    }

    // Lux probe only (no auto logic).
    @Composable
    fun LuxProbe() { Listen() }
}
