/*
 * Builds the Compose status UI and the system watchers behind it. StatusWatchers feeds NetState
 * from connectivity and telephony callbacks and must stay composed for those callbacks to keep
 * updating it. StatusLeds turns SyncState, NetState and GpsState levels into three coloured LEDs
 * and redraws them each second. StatusPill wraps the LEDs with a record button: a tap toggles the
 * latency label, and a long press sets StatusSheetState.open, which StatusSheetHost reads to show
 * a detail sheet. RecStrip shows a running recording's time and distance, and probeServer times
 * blocking HTTP requests that callers run on Dispatchers.IO.
 */
package pl.solrerio.app

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LedGreen = Color(0xFF3CFF3C)
private val LedYellow = Color(0xFFFFC21A)
private val LedRed = Color(0xFFFF3B2F)
/**
 * The system zone is read once, when this file's top-level values initialise, so a later change of
 * the device zone does not affect the times shown in the sheet.
 */
private val STATUS_HMS_FMT = DateTimeFormatter.ofPattern("HH:mm:ss")
private val STATUS_ZONE = ZoneId.systemDefault()

/**
 * Draws nothing; it only registers and later unregisters callbacks for as long as it stays in
 * composition.
 */
@SuppressLint("MissingPermission")
@Composable
fun StatusWatchers() {
	val ctx = LocalContext.current

	// lokalizacja (stan w GpsState)
	GpsWatcher()

	// Stan sieci z systemu: domyślna sieć + telefonia; wyrejestrowanie przy dispose.
	DisposableEffect(Unit) {
		val cm = ctx.getSystemService(ConnectivityManager::class.java)
		// Seeds NetState with the current default network before any callback arrives; with no
		// active network, update receives null.
		NetState.update(cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })
		val cb = object : ConnectivityManager.NetworkCallback() {
			override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
				NetState.update(networkCapabilities)
			}

			// On loss it reports whichever network is active now, or null if none is, rather than
			// the network that was lost.
			override fun onLost(network: Network) {
				NetState.update(cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })
			}
		}
		// Callbacks are posted on the main looper, so NetState is written on the UI thread; a
		// registration failure is swallowed, leaving only the seed from the line above.
		runCatching { cm.registerDefaultNetworkCallback(cb, Handler(Looper.getMainLooper())) }
		// komórka: operator i stan usługi
		val tm = ctx.getSystemService(TelephonyManager::class.java)
		// Implementing ServiceStateListener is what subscribes this TelephonyCallback to
		// service-state events; each event re-reads the carrier through NetState.carrier.
		val tcb = object : TelephonyCallback(), TelephonyCallback.ServiceStateListener {
			override fun onServiceStateChanged(serviceState: ServiceState) {
				NetState.carrier(tm)
			}
		}
		// Success is recorded so that dispose only unregisters a telephony callback that was
		// actually registered.
		val telephonyRegistered = runCatching {
			tm.registerTelephonyCallback(ctx.mainExecutor, tcb)
		}.isSuccess
		// Reads the carrier once right away, whether or not the callback registered.
		NetState.carrier(tm!!)
		// The network unregister is wrapped in runCatching because cb may never have registered.
		onDispose {
			runCatching { cm.unregisterNetworkCallback(cb) }
			if (telephonyRegistered) runCatching { tm.unregisterTelephonyCallback(tcb) }
		}
	}
}

// poziom → kolor diody
private fun odinColor(lvl: Int) =
	when (lvl) {
		// Odin's scale peaks at 3, while netColor and gpsColor top out at 2; Odin levels 1, 0 and
		// any other value all give red.
		2 -> LedYellow
		3 -> LedGreen
		else -> LedRed
	}

/**
 * Level 2 gives green and level 1 gives yellow; 0, negative or unknown levels give red.
 */
private fun netColor(lvl: Int) =
	when (lvl) {
		2 -> LedGreen
		1 -> LedYellow
		else -> LedRed
	}

private fun gpsColor(lvl: Int) =
	when (lvl) {
		2 -> LedGreen
		1 -> LedYellow
		// GPS level 3 is also yellow, but StatusLeds only pulses level 1, so level 3 stays a
		// steady yellow.
		3 -> LedYellow
		else -> LedRed
	}

/**
 * The glow elevation is 45% of the diameter, so an 11 dp LED casts about 4.95 dp. The gradient
 * runs from near-white in the centre through the colour to a rim at 40% of each channel.
 */
@Composable
private fun Led(color: Color?, size: Dp, alpha: Float = 1f) {
	// okrągła dioda z czarnym obrysem i poświatą w jej kolorze; null = szara
	Box(
		Modifier
			.size(size)
			.alpha(alpha)
			.then(
				if (color != null) Modifier.shadow(size * 0.45f, CircleShape, ambientColor = color, spotColor = color)
				else Modifier
			).background(
				if (color != null)
					Brush.radialGradient(
						listOf(
							Color.White.copy(alpha = 0.85f),
							color,
							color.copy(red = color.red * 0.4f, green = color.green * 0.4f, blue = color.blue * 0.4f)
						)
					)
				else
					Brush.radialGradient(listOf(Color(0xFF5A5A5A), Color(0xFF222222))),
				CircleShape
			).border(1.dp, Color.Black, CircleShape)
	)
}

// Pasek trzech diod: Odin, sieć, GPS.
@Composable
fun StatusLeds(modifier: Modifier = Modifier, compact: Boolean = false) {
	// zegar 1/s odświeża stan Odina; tyka tylko, gdy ekran jest co najmniej STARTED
	val lifecycle = LocalLifecycleOwner.current.lifecycle
	// Writing this state every second makes SyncState.level(now) be re-read, so time-based
	// staleness shows even when SyncState itself has not changed.
	var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

	LaunchedEffect(lifecycle) {
		// repeatOnLifecycle cancels the loop below STARTED and restarts it on return, refreshing
		// now immediately.
		lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
			while (true) {
				now = System.currentTimeMillis()
				delay(1_000)
			}
		}
	}
	val odin = SyncState.level(now)

	// puls Odina po każdej zmianie SyncState.blipAt: 600 ms
	val blip by produceState(false, SyncState.blipAt) {
		// produceState restarts whenever blipAt changes, cancelling any pulse still running. A
		// positive blipAt turns the pulse on for 600 ms; the initial 0 does not.
		value = SyncState.blipAt > 0
		delay(600)
		value = false
	}
	val active = SyncState.inflight > 0 || blip

	// A single infinite transition drives both animations continuously; their values are only
	// applied through a1 and the GPS alpha below.
	val spin = rememberInfiniteTransition("")

	// The cycle lasts 620 ms: full alpha from 0 to 240 ms, 0.25 from 241 to 330 ms, then full
	// again until 620 ms, giving a short dark blink in each cycle.
	val s1 by spin.animateFloat(
		initialValue = 1f,
		targetValue = 1f,
		animationSpec = infiniteRepeatable(keyframes { durationMillis = 620; 1f at 0; 1f at 240; 0.25f at 241; 0.25f at 330; 1f at 331 }, repeatMode = RepeatMode.Restart),
		label = "odin"
	)

	// Alpha moves from 1 to 0.35 over 800 ms and back again, so one full breath takes 1.6 s.
	val gs by spin.animateFloat(
		initialValue = 1f,
		targetValue = 0.35f,
		animationSpec = infiniteRepeatable(tween(800), repeatMode = RepeatMode.Reverse),
		label = "gps"
	)
	// The Odin LED blinks only while there is activity and its level is above 1; a red LED never
	// blinks.
	val a1 = if (active && odin > 1) s1 else 1f

	// compact: mniejsze diody, odstępy i marginesy
	Row(
		modifier
			.background(
				Brush.verticalGradient(listOf(Color(0xFF1B1B1B), Color(0xFF0C0C0C))),
				RoundedCornerShape(8.dp)
			).padding(horizontal = if (compact) 5.dp else 7.dp, vertical = if (compact) 4.dp else 5.dp),
		horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		val d = if (compact) 8.dp else 11.dp
		Led(odinColor(odin), d, a1)
		Led(netColor(NetState.level()), d)
		val gps = GpsState.level()
		// Only GPS level 1 breathes; every other level is drawn at full alpha.
		Led(gpsColor(gps), d, if (gps == 1) gs else 1f)
	}
}

// Kapsuła na pasku: czas odpowiedzi, diody stanu i przycisk nagrywania
@Composable
fun StatusPill() {
	val ctx = LocalContext.current
	val scope = rememberCoroutineScope()
	val haptic = LocalHapticFeedback.current

	Surface(
		Modifier.padding(end = 4.dp),
		shape = RoundedCornerShape(50),
		color = MaterialTheme.colorScheme.surfaceContainerHigh
	) {
		// A tap flips UiState.latencyOnBar and persists it to Prefs; only the off-to-on switch
		// launches probeServer on the IO dispatcher. The LED strip is clipped to the same 8 dp
		// corners as its background, so the press ripple matches its shape.
		Row(Modifier.padding(start = 4.dp, top = 4.dp, end = 5.dp, bottom = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
			// ustawienie wczytywane z Prefs przy pierwszym rysowaniu
			if (UiState.latencyOnBar == null) UiState.latencyOnBar = Prefs(ctx).latencyOnBar
			// czas odpowiedzi przed diodami (opcja)
			androidx.compose.animation.AnimatedVisibility(UiState.latencyOnBar == true, enter = expandHorizontally() + fadeIn(), exit = shrinkHorizontally() + fadeOut(), content = ComposableSingletonsStatus.latencyLabel)
			// stuk = pokaż/ukryj czas odpowiedzi, przytrzymanie = arkusz diagnostyki
			StatusLeds(
				Modifier
					.clip(RoundedCornerShape(8.dp))
					.combinedClickable(
						onClickLabel = "Pokaż albo ukryj czas odpowiedzi",
						onLongClickLabel = "Diagnostyka: Odin, sieć, GPS",
						onLongClick = {
							haptic.performHapticFeedback(HapticFeedbackType.LongPress)
							StatusSheetState.open = true
						},
						onClick = {
							val shown = UiState.latencyOnBar == true
							val next = !shown
							UiState.latencyOnBar = next
							Prefs(ctx).latencyOnBar = next
							if (!shown) scope.launch { withContext(Dispatchers.IO) { probeServer(Prefs(ctx).serverUrl) } }
						}
					)
					.padding(horizontal = 4.dp, vertical = 8.dp),
				compact = true
			)
			Spacer(Modifier.width(4.dp))
			// przycisk nagrywania, gdy nie jest włączony tryb tylko-admin
			if (UiState.adminOnly != true)
				// A null adminOnly counts as not admin-only, so the button is shown in that case.
				RecordButton(rememberRecording(), 32.dp)
		}
	}
}

// Pasek nagrywania: migająca kropka, czas nagrania i dystans; znika, gdy nic się nie nagrywa.
@Composable
fun RecStrip() {
	// With no recording this returns before the effect below, so the battery receiver exists only
	// while a recording runs.
	val rec = rememberRecording() ?: return
	// w trakcie jazdy ekran nie gaśnie, dopóki telefon się ładuje (Prefs.mapKeepOn)
	val view = LocalView.current
	val ctx = LocalContext.current
	DisposableEffect(view) {
		// mapKeepOn is read only when the effect starts, keyed on view; a later change to the
		// preference takes effect only after the effect restarts.
		if (!Prefs(ctx).mapKeepOn) return@DisposableEffect onDispose {}
		val receiver = KeepScreenOnReceiver(view)
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state right after registering rather than waiting for the next change.
		ContextCompat.registerReceiver(ctx, receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
		// ReceiverDisposer, given the effect scope, view, context and receiver, supplies this
		// effect's dispose result.
		ReceiverDisposer(this, view, ctx, receiver)
	}
	// ticker sekundowy, tylko gdy ekran jest co najmniej STARTED
	val lifecycle = LocalLifecycleOwner.current.lifecycle

	var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
	LaunchedEffect(lifecycle) {
		lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { while (true) { now = System.currentTimeMillis(); delay(1_000) } }
	}
	// The value is clamped at 0 in case startedAt is later than the clock reading.
	val secs = ((now - rec.startedAt) / 1000).coerceAtLeast(0)
	// For example, 3725 s gives 1:02:05 and 125 s gives 2:05; below an hour the minutes are not
	// zero-padded.
	val time = if (secs >= 3600) "%d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60) else "%d:%02d".format(secs / 60, secs % 60)
	// The Polish locale formats with a decimal comma: 12345 m becomes 12,3 km.
	val km = "%.1f km".format(Locale.forLanguageTag("pl"), rec.distanceM / 1000.0)
	// The dot fades from alpha 1 to 0.3 over 900 ms and back.
	val dot by rememberInfiniteTransition("recdot").animateFloat(
		1f, 0.3f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = ""
	)

	Surface(
		Modifier
			.fillMaxWidth()
			.padding(horizontal = 12.dp, vertical = 2.dp),
		shape = RoundedCornerShape(10.dp),
		color = MaterialTheme.colorScheme.errorContainer
	) {
		Row(Modifier.padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
			Box(Modifier.size(8.dp).alpha(dot).background(Color(0xFFE5484D), CircleShape))
			Spacer(Modifier.width(10.dp))
			Text("Nagrywanie", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onErrorContainer)
			Spacer(Modifier.width(10.dp))
			Text(time + " · " + km + "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f))
		}
	}
}

// Arkusz statusu po przytrzymaniu diod: szczegóły Odina, sieci i GPS. Serwer zapasowy sprawdzany raz przy otwarciu,
// pełne sprawdzenie na żądanie („Sprawdź teraz").
@Suppress("AssignedValueIsNeverRead")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusSheetHost() {
	// When the sheet closes, all state remembered below is dropped, so reopening resets
	// probeResult and probes the fallback server again.
	if (!StatusSheetState.open) return

	val ctx = LocalContext.current
	val prefs = remember { Prefs(ctx) }
	val scope = rememberCoroutineScope()

	var checking by remember { mutableStateOf(false) }
	var probeResult by remember { mutableStateOf<Boolean?>(null) }
	var gpsSheet by remember { mutableStateOf(false) }

	// ticker 1/s, tylko gdy ekran jest co najmniej STARTED
	val lifecycle = LocalLifecycleOwner.current.lifecycle
	var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
	// Unlike the LED ticker, this loop also re-reads connectivity every second, so NetState keeps
	// refreshing while the sheet is open.
	LaunchedEffect(lifecycle, ctx) {
		lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
			while (true) {
				val cm = ctx.getSystemService(ConnectivityManager::class.java)
				NetState.update(cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })
				now = System.currentTimeMillis()
				delay(1_000)
			}
		}
	}

	// Integer division truncates: 125 s gives 2 min and 7200 s gives 2 h; a timestamp in the
	// future gives a negative seconds count.
	fun ago(t: Long): String {
		val s = (now - t) / 1000
		return if (s < 60) "$s s temu" else if (s < 3600) "${s / 60} min temu" else "${s / 3600} h temu"
	}

	// Serwer #2: adres zapasowy, pokazywany tylko gdy jest skonfigurowany
	val fb = remember { fallbackServer(prefs.serverUrl) }
	// Stays null until probeFb stores a result.
	var fallbackVer by remember { mutableStateOf<String?>(null) }

	// Clears the previous value before the IO probe and then stores probeServer's text; does
	// nothing when there is no fallback server.
	suspend fun probeFb() {
		if (fb != null) {
			fallbackVer = ""
			fallbackVer = withContext(Dispatchers.IO) { probeServer(fb) }
		}
	}
	// The fallback server is probed once each time the sheet opens.
	LaunchedEffect(Unit) { probeFb() }

	// Dismissing clears StatusSheetState.open, which makes the early return above dispose this
	// whole host.
	ModalBottomSheet(onDismissRequest = { StatusSheetState.open = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
		// treść przewijana, z odstępem nad paskiem nawigacji
		Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).navigationBarsPadding().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
			Row(verticalAlignment = Alignment.CenterVertically) {
				Text("", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
				// The two probes run one after the other and the button stays disabled until both
				// finish. Any answer other than the no-response text counts as reachable, so an
				// HTTP 500 result still sets probeResult to true.
				FilledTonalButton(onClick = { checking = true; scope.launch {
					probeResult = withContext(Dispatchers.IO) { probeServer(Prefs(ctx).serverUrl) } != "nie odpowiada"
					probeFb()
					checking = false
				} }, enabled = !checking) { Text(if (checking) "Sprawdzam…" else "Sprawdź teraz") }
			}
			probeResult?.let { ok -> Text(if (ok) "" else "", style = MaterialTheme.typography.bodySmall, color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error) }
			// Odin
			val o = SyncState.level(now)
			Section(odinColor(o), "Odin", when (o) { 3 -> "synchronizacja OK"; 2 -> ""; else -> "brak kontaktu" })
			// A lastOkAt of 0 or less means no sync has succeeded yet.
			Kv("Ostatnia synchronizacja", if (SyncState.lastOkAt > 0) STATUS_HMS_FMT.format(Instant.ofEpochMilli(SyncState.lastOkAt).atZone(STATUS_ZONE)) + "" + ago(SyncState.lastOkAt) else "")
			// A negative latencyMs means no measurement is available.
			Kv("Czas odpowiedzi", if (SyncState.latencyMs >= 0) "${SyncState.latencyMs}" + "" else "")
			if (SyncState.lastErrAt > 0) Kv("Ostatni błąd", STATUS_HMS_FMT.format(Instant.ofEpochMilli(SyncState.lastErrAt).atZone(STATUS_ZONE)) + "" + ago(SyncState.lastErrAt))
			Kv("", if (SyncState.queue > 0) "${SyncState.queue}" else "")
			// kolejka awarii odczytywana najwyżej co 10 s
			val pending = remember(now / 10_000) { Outages.pending().length() }
			// The remember key now / 10_000 changes only when now crosses a 10-second boundary, so
			// Outages.pending() is not re-read on every tick; the row is hidden at zero.
			if (pending > 0) Kv("", "$pending")
			// Serwer #1 = aktywny: host + wersja
			val s1 = prefs.serverUrl.removePrefix("https://").removePrefix("http://").trimEnd('/').ifBlank { "" } + (prefs.serverVersion.takeIf { it.isNotBlank() }?.let { "" + it } ?: "")
			// s1 strips an http or https prefix and any trailing slashes from the URL, then
			// appends the stored version when it is not blank.
			Kv("Serwer", s1)
			// Serwer #2 = zapasowy, tylko gdy skonfigurowany
			if (fb != null) Kv("Serwer #2 (zapasowy)", fb.removePrefix("https://") + "" + (fallbackVer ?: ""))
			// Sieć
			val nl = NetState.level()
			Section(netColor(nl), "", NetState.label() + if (nl == 1) "" else "")
			// An empty kind means there is no network, so all the detail rows are skipped.
			if (NetState.kind.isNotEmpty()) {
				Kv("Internet", if (NetState.validated) "potwierdzony" else "brak potwierdzenia (logowanie do sieci? brak zasięgu?)")
				// przepustowość szacowana przez system + szczegóły Wi-Fi / komórki
				if (NetState.downKbps > 0) Kv("Przepustowość (szac.)", "" + kbps(NetState.downKbps) + "" + kbps(NetState.upKbps))
				if (NetState.kind == "wifi") {
					listOfNotNull(
						NetState.wifiBand.ifBlank { null },
						NetState.wifiGen.ifBlank { null },
						NetState.wifiMbps.takeIf { it > 0 }?.let { "$it" + "" }
					).takeIf { it.isNotEmpty() }?.let { Kv("", it.joinToString("")) }
					// Int.MIN_VALUE marks a missing signal reading, so the row is skipped in that
					// case.
					if (NetState.signal != Int.MIN_VALUE) Kv("", "${NetState.signal}" + "")
				}
				if (NetState.kind == "cell") {
					val cell = listOfNotNull(NetState.cellGen.ifBlank { null }, NetState.carrier.ifBlank { null }).joinToString("")
					Kv("Sieć komórkowa", cell.ifBlank { "" })
					if (NetState.roaming) Kv("Roaming", "")
				}
				// This row appears for every network type whenever kind is not empty.
				Kv("Limitowana", if (NetState.metered) "" else "")
				if (prefs.wifiOnly) Kv("Wysyłanie", "")
			}
			// GPS; przycisk na dole otwiera okno ze szczegółami
			val gl = GpsState.level()
			// Below level 1, a missing location permission gets its own note.
			Section(gpsColor(gl), "GPS", when (gl) { 2 -> ""; 1 -> ""; 3 -> ""; else -> if (!GpsState.perm) "brak zgody na lokalizację" else "" })
			GpsState.fix?.let { f ->
				Kv("", if (f.hasAccuracy()) "" + f.accuracy.toInt() + "" else "")
				// The fix's age is measured against the sheet's one-second clock.
				Kv("", ago(f.time))
			}
			// Opens the GPS dialog drawn at the bottom of this host.
			TextButton(onClick = { gpsSheet = true }, contentPadding = PaddingValues(0.dp), content = ComposableSingletonsStatus.gpsDetailsButtonText)
		}
	}

	// Composed outside the ModalBottomSheet but still gated by the early return, so it exists only
	// while the sheet is open.
	if (gpsSheet) GpsDetailsDialog(GpsState.fix, GpsState.level(), GpsState.perm, GpsState.enabled, now, gpsColor(GpsState.level())) { gpsSheet = false }
}


/**
 * Adds 10 dp of space, a divider and 6 dp of space above each section header.
 */
@Composable
private fun Section(color: Color, title: String, note: String) {
	Spacer(Modifier.height(10.dp))
	HorizontalDivider()
	Spacer(Modifier.height(6.dp))
	Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
		Led(color, 12.dp)
		Spacer(Modifier.width(10.dp))
		Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
		Spacer(Modifier.width(10.dp))
		Text(note, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
	}
}

@Composable
private fun Kv(label: String, value: String) {
	// The 22 dp start padding equals the header's 12 dp LED plus its 10 dp spacer, so rows line up
	// under the section title.
	Row(Modifier.fillMaxWidth().padding(start = 22.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
		// etykieta 45%, wartość 55% szerokości
		Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(0.45f))
		Text(value, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.55f))
	}
}

// Sonda „/healthz": pierwsze wywołanie rozgrzewa połączenie, liczy się drugie. 200 → czas w ms, inny kod → „HTTP xxx",
// wyjątek → „nie odpowiada".
fun probeServer(base: String): String = runCatching {
	// The first call's result is ignored; an exception in either call makes the runCatching
	// default the result.
	probeOnce(base)
	// The measured ms covers connecting, the response and reading the body.
	val (code, ms) = probeOnce(base)
	if (code == 200) "$ms" + "" else "HTTP $code"
}.getOrDefault("nie odpowiada")

/**
 * Integer division truncates: 25600 gives 25 and 800 stays 800.
 */
private fun kbps(k: Int) = if (k >= 1000) "${k / 1000}" + "" else "$k" + ""

// Pojedyncza sonda: (kod HTTP, czas w ms).
private fun probeOnce(base: String): Pair<Int, Long> {
	val t = System.currentTimeMillis()
	// Trailing slashes are trimmed so that joining never doubles the slash. Connect and read
	// timeouts are 8 s each, so one probeOnce can take about 16 s and probeServer about 32 s.
	val c = (URL("${base.trimEnd('/')}/healthz").openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000 }
	try {
		// Reading responseCode is what sends the request.
		val code = c.responseCode
		// The whole body is read, so the timing includes downloading it.
		c.inputStream.use { it.readBytes() }
		return code to (System.currentTimeMillis() - t)
	} finally {
		// Runs in finally, so the connection is released even when reading throws.
		c.disconnect()
	}
}
