/*
 * Shows and controls offline aerial map packs for each place, and draws a stored pack as a map the
 * user can pan and zoom, with their live position on it. OfflineMapRow and PlanOfflineChip read a
 * place's pack and its entry in OfflineMaps.progress. They re-read the pack whenever
 * OfflineMaps.version changes, start, cancel or delete downloads through OfflineMaps, and open
 * OfflineMapDialog for an existing pack. The dialog keeps the view centre and a fractional zoom as
 * state and works out which tiles cover the screen. It loads those tiles off the main thread,
 * falling back to coarser stored levels, then paints tiles, pack outline, tasks and the GPS fix on
 * one Canvas. Location updates run only while the hosting lifecycle is started.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.LruCache
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ============ Offline maps ze zdjęć lotniczych GUGiK ============ */

private val OFFLINE_DATE_FMT = DateTimeFormatter.ofPattern("d.MM.yyyy", PL)

@Composable
fun OfflineMapRow(p: UserPlace) {
    val ctx = LocalContext.current
    val version = OfflineMaps.version
    // The pack is read again only when the place id or OfflineMaps.version changes, so this row
    // sees a new or deleted pack only after version changes.
    val pack = remember(p.id, version) { OfflineMaps.pack(ctx, p.id) }
    // A non-null progress entry means a download is running. It takes priority over an existing
    // pack, so during a redownload the row shows progress instead of the pack controls.
    val prog = OfflineMaps.progress[p.id]
    var showMap by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val btnPad = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (prog != null) {
            Text(
                "Pobieram mapę offline… ${prog.done}/${prog.total}" +
                    (if (prog.failed > 0) " (błędy: ${prog.failed})" else ""),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                LinearProgressIndicator(
                    progress = { if (prog.total == 0) 0f else prog.done.toFloat() / prog.total },
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { OfflineMaps.cancel(p.id) }) { Text("Anuluj") }
            }
        } else if (pack != null) {
            // pack.at is an epoch-millisecond timestamp, shown as a day.month.year date in the
            // device's time zone.
            Text(
                "Mapa offline: " +
                    OFFLINE_DATE_FMT.format(Instant.ofEpochMilli(pack.at).atZone(ZoneId.systemDefault())) +
                    String.format(PL, " · %.1f MB", pack.bytes / 1.048576E6),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(
                    onClick = { showMap = true },
                    modifier = Modifier.weight(1f),
                    contentPadding = btnPad,
                ) { FitText("Pokaż mapę") }
                OutlinedButton(
                    onClick = { OfflineMaps.start(ctx, p, true) },
                    modifier = Modifier.weight(1f),
                    contentPadding = btnPad,
                ) { FitText("Pobierz ponownie") }
                OutlinedButton(
                    onClick = {
                        // first tap asks for confirmation, second one deletes
                        if (confirmDelete) OfflineMaps.delete(ctx, p.id) else confirmDelete = true
                    },
                    modifier = Modifier.weight(1f),
                    contentPadding = btnPad,
                ) {
                    // The error colour is provided to the button content, so the label reads as
                    // destructive in both the normal and the confirming state.
                    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.error) {
                        FitText(if (confirmDelete) "Na pewno?" else "Usuń")
                    }
                }
            }
        } else {
            OutlinedButton(
                onClick = { OfflineMaps.start(ctx, p) },
                modifier = Modifier.fillMaxWidth(),
                contentPadding = btnPad,
            ) {
                // The size estimate is floored at 1, so the label never reads ~0 MB. An estimate
                // of 0.3 shows as ~1 MB, and 12.6 rounds to ~13.
                FitText(
                    String.format(
                        PL,
                        "Pobierz mapę offline (teren + %.0f m, ~%.0f MB)",
                        OfflineMaps.MARGIN_M,
                        max(1.0, OfflineMaps.estimateMb(p)),
                    )
                )
            }
        }
    }
    // The dialog needs a pack to open. If the pack disappears after a version change, the dialog
    // closes even though showMap is still true.
    if (showMap && pack != null) {
        OfflineMapDialog(pack, onClose = { showMap = false })
    }
}

/**
 * Looks up the place in Remote's cached places list. Returns null when there is no cache or no
 * place with that id.
 */
fun planPlace(ctx: Context, placeId: Int): UserPlace? =
    Remote.cachedPlaces(ctx)?.firstOrNull { it.id == placeId }

/** Starts downloads for places that have no pack and no running download; returns how many were started. */
fun planDownloadAll(ctx: Context, placeIds: List<Int>): Int {
    // A missing cache counts as an empty list, so every id is skipped and 0 is returned.
    val byId = (Remote.cachedPlaces(ctx) ?: emptyList()).associateBy { it.id }
    var started = 0
    // distinct() stops a repeated id from being started and counted twice in one call. For
    // example, [4, 4, 7] with neither stored gives 2.
    for (id in placeIds.distinct()) {
        val place = byId[id] ?: continue
        // Skips ids that are already downloaded or still downloading, as well as ids missing from
        // the cache above.
        if (OfflineMaps.has(ctx, id) || OfflineMaps.progress[id] != null) continue
        OfflineMaps.start(ctx, place)
        started++
    }
    return started
}

@Composable
fun PlanOfflineChip(placeId: Int) {
    val ctx = LocalContext.current
    val version = OfflineMaps.version
    // Same refresh rule as the row: the pack is read again only when placeId or
    // OfflineMaps.version changes.
    val pack = remember(placeId, version) { OfflineMaps.pack(ctx, placeId) }
    val prog = OfflineMaps.progress[placeId]
    var showMap by remember { mutableStateOf(false) }
    // The chip counts as selected only for a stored pack, but the check icon shows both then and
    // while a download runs.
    FilterChip(
        selected = pack != null,
        onClick = {
            if (prog == null) {
                // Taps do nothing while a download runs. Otherwise a tap opens a stored pack, or
                // starts a download when the place is cached; if it isn't, a toast asks the user
                // to refresh the locations list.
                if (pack != null) {
                    showMap = true
                } else {
                    val place = planPlace(ctx, placeId)
                    if (place != null) {
                        OfflineMaps.start(ctx, place)
                    } else {
                        Toast.makeText(
                            ctx,
                            "Brak obiektu na liście – otwórz Lokalizacje, żeby ją odświeżyć",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        },
        label = {
            when {
                // Integer percentage: 37 of 150 tiles gives 3700/150 = 24%. A zero total shows 0%.
                prog != null -> Text("${if (prog.total != 0) prog.done * 100 / prog.total else 0}%")
                pack != null -> Text("Offline")
                else -> Ic(R.drawable.ic_map, 18.dp, contentDescription = "Pobierz mapę offline")
            }
        },
        leadingIcon = if (prog != null || pack != null) {
            { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp)) }
        } else null,
    )
    if (showMap && pack != null) {
        OfflineMapDialog(pack, onClose = { showMap = false })
    }
}

@Composable
fun OfflineMapDialog(pack: OfflineMaps.Pack, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // lowest tile zoom level searched and shown
    val minZ = 13.0
    // Zoom can go 2.5 levels past the deepest stored tile level. Beyond that level the maxZ tiles
    // are simply drawn larger.
    val maxZoom = pack.maxZ + 2.5
    // cx and cy are the view centre in the units returned by lonToX/latToY. The tile maths
    // multiplies them by 2^z to get tile indices, so one unit spans the whole tile grid at any
    // level.
    val cxState = remember { mutableDoubleStateOf(OfflineMaps.lonToX(pack.lon)) }
    val cyState = remember { mutableDoubleStateOf(OfflineMaps.latToY(pack.lat)) }
    var cx by cxState
    var cy by cyState
    // The map opens one level below the deepest stored level, centred on the pack.
    val zoomState = remember { mutableDoubleStateOf((pack.maxZ - 1).toDouble()) }
    val zoom by zoomState
    val myLocState = remember { mutableStateOf<Location?>(null) }
    val myLoc by myLocState
    // tiles holds decoded bitmaps keyed "z/x/y". It is snapshot state, so every new entry redraws
    // the canvas. missing records keys the pack lacks so they are not read again, and cache is an
    // 80-entry LruCache checked before any disk read.
    val tiles = remember { mutableStateMapOf<String, ImageBitmap>() }
    val missing = remember { mutableStateMapOf<String, Boolean>() }
    val cache = remember { LruCache<String, ImageBitmap>(80) }
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner registers the observer again. onDispose removes
    // the observer and stops any active updates.
    DisposableEffect(owner) {
        val client = LocationServices.getFusedLocationProviderClient(ctx)
        val cb = OfflineMapLocationCallback(myLocState)

        fun startLoc() {
            // runCatching swallows any exception from the request, such as a SecurityException
            // when location permission is missing. myLoc then stays null and no position marker is
            // drawn.
            runCatching {
                // High-accuracy updates every 2000 ms arrive on the main looper, so the callback
                // writes Compose state on the main thread.
                client.requestLocationUpdates(
                    LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L).build(),
                    cb,
                    Looper.getMainLooper(),
                )
            }
        }

        val observer = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_START -> startLoc()
                // Updates stop when the owner stops and restart on ON_START, so no location is
                // requested while the owner is stopped.
                Lifecycle.Event.ON_STOP -> client.removeLocationUpdates(cb)
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        // Starts updates right away when the owner is already at least STARTED as the effect runs.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) startLoc()
        onDispose {
            owner.lifecycle.removeObserver(observer)
            client.removeLocationUpdates(cb)
        }
    }
    // Turning off the platform default width lets the dialog fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF1B1B1B)) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val density = LocalDensity.current
                val wPx = with(density) { maxWidth.toPx() }
                val hPx = with(density) { maxHeight.toPx() }
                // The tile level is the floored zoom clamped to 13..maxZ, while scale keeps the
                // fractional zoom. For example, zoom 17.3 with maxZ 16 uses level-16 tiles drawn
                // about 2.46 times their pixel size.
                val z = floor(zoom).toInt().coerceIn(minZ.toInt(), pack.maxZ)
                // scale is pixels per map unit: 256 pixels at zoom 0, doubling with each level.
                val scale = 256.0 * 2.0.pow(zoom)
                val n = 1 shl z
                // Converts the screen edges to tile indices: half the width divided by scale gives
                // map units, and multiplying by n gives tiles. At zoom 15, a width of 1080 spans
                // 540/256 ≈ 2.1 tiles on each side of the centre, so about five columns.
                val x0 = floor((cx - wPx / 2 / scale) * n).toInt()
                val x1 = floor((cx + wPx / 2 / scale) * n).toInt()
                val y0 = floor((cy - hPx / 2 / scale) * n).toInt()
                val y1 = floor((cy + hPx / 2 / scale) * n).toInt()
                // The list of Triples compares by value, so LaunchedEffect restarts only when the
                // set of covered tiles actually changes.
                val visible = buildList {
                    for (x in x0..x1) for (y in y0..y1) add(Triple(z, x, y))
                }
                // Keyed on visible, so panning to a new tile set cancels the running load and
                // starts over. Bitmaps already in tiles are kept.
                LaunchedEffect(visible) {
                    // falls back to the nearest stored ancestor tile when the exact level is missing
                    loadOfflineTiles(tiles, missing, visible, minZ, cache, ctx, pack)
                }
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(Unit, OfflineMapZoomGestures(minZ, maxZoom, zoomState, cxState, cyState))
                        .pointerInput(Unit, OfflineMapTapGestures(minZ, maxZoom, zoomState, cxState, cyState))
                ) {
                    // Converts map units to screen pixels relative to the view centre, which sits
                    // in the middle of the canvas.
                    fun sx(x: Double) = ((x - cx) * scale + wPx / 2).toFloat()
                    fun sy(y: Double) = ((y - cy) * scale + hPx / 2).toFloat()
                    fun pt(lon: Double, lat: Double) =
                        Offset(sx(OfflineMaps.lonToX(lon)), sy(OfflineMaps.latToY(lat)))

                    for ((tz, tx, ty) in visible) {
                        // At level z, a tile's edges are tx/n and (tx+1)/n in map units.
                        val left = sx(tx / n.toDouble())
                        val top = sy(ty / n.toDouble())
                        val right = sx((tx + 1) / n.toDouble())
                        val bottom = sy((ty + 1) / n.toDouble())
                        var k = 0
                        var bmp: ImageBitmap? = null
                        // Same ancestor walk as the loader but read-only: it draws the finest tile
                        // already loaded, or nothing if none is.
                        while (tz - k >= minZ.toInt()) {
                            bmp = tiles["${tz - k}/${tx shr k}/${ty shr k}"]
                            if (bmp != null) break
                            k++
                        }
                        if (bmp != null) {
                            // crop the matching part of an ancestor tile
                            val sub = bmp.width shr k
                            val mask = (1 shl k) - 1
                            drawImage(
                                image = bmp,
                                srcOffset = IntOffset((tx and mask) * sub, (ty and mask) * sub),
                                srcSize = IntSize(max(1, sub), max(1, sub)),
                                dstOffset = IntOffset(left.toInt(), top.toInt()),
                                dstSize = IntSize((right - left).toInt() + 1, (bottom - top).toInt() + 1),
                            )
                        }
                    }

                    // px is one dp in pixels, used so strokes and markers keep the same physical
                    // size at any zoom.
                    val px = with(density) { 1.dp.toPx() }
                    val b = pack.bbox
                    // bbox entries 0 and 2 are passed as longitudes and 1 and 3 as latitudes. The
                    // dashed rectangle runs from pt(b[0], b[3]) to pt(b[2], b[1]).
                    val tl = pt(b[0], b[3])
                    val br = pt(b[2], b[1])
                    val r8 = 8 * px
                    val r6 = 6 * px
                    drawRect(
                        Color.White.copy(alpha = 0.6f),
                        topLeft = tl,
                        size = Size(br.x - tl.x, br.y - tl.y),
                        style = Stroke(
                            width = px * 1.5f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(r8, r6)),
                        ),
                    )

                    val accent = Color(0xFFFFC107)
                    val ring = pack.ring
                    // Each ring point is [lon, lat]. Fewer than three points can't enclose an
                    // area, so the code falls back to a circle of radiusM around the pack centre.
                    if (ring != null && ring.size >= 3) {
                        val path = Path()
                        ring.forEachIndexed { i, c ->
                            val o = pt(c[0], c[1])
                            if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                        }
                        path.close()
                        drawPath(path, accent.copy(alpha = 0.15f))
                        drawPath(path, accent, style = Stroke(width = px * 2.5f))
                    } else {
                        // radiusM is divided by the latitude's cosine times the constant to get
                        // map units, then multiplied by scale, so the circle grows with zoom.
                        val r = (pack.radiusM / (cos(Math.toRadians(pack.lat)) * 4.0075016E7) * scale).toFloat()
                        drawCircle(accent.copy(alpha = 0.15f), r, pt(pack.lon, pack.lat))
                        drawCircle(accent, r, pt(pack.lon, pack.lat), style = Stroke(width = px * 2.5f))
                    }

                    // Each task is a fixed-size dot with a white rim, the same size at every zoom.
                    for (t in pack.tasks) {
                        val o = pt(t.lon, t.lat)
                        drawCircle(Color.White, r8, o)
                        drawCircle(Color(0xFFE53935), r6, o)
                    }

                    myLoc?.let { loc ->
                        val o = pt(loc.longitude, loc.latitude)
                        // GPS accuracy in metres is converted to pixels the same way as the
                        // radius. The halo is drawn only when wider than 10 dp, so it never sits
                        // hidden under the dot.
                        val acc = (loc.accuracy / (cos(Math.toRadians(loc.latitude)) * 4.0075016E7) * scale).toFloat()
                        if (acc > 10 * px) drawCircle(Color(0xFF2196F3).copy(alpha = 0.18f), acc, o)
                        drawCircle(Color.White, 9 * px, o)
                        drawCircle(Color(0xFF1E88E5), 7 * px, o)
                    }
                }

                Surface(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(10.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                ) {
                    Row(
                        Modifier.padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(pack.name, fontWeight = FontWeight.Bold, maxLines = 1)
                            val dist = myLoc?.let { loc ->
                                val out = FloatArray(1)
                                // distanceBetween writes the distance in metres into out[0].
                                Location.distanceBetween(loc.latitude, loc.longitude, pack.lat, pack.lon, out)
                                out[0]
                            }
                            val distTxt = dist?.let {
                                // Below 1000 m the label shows whole metres, otherwise km with one
                                // decimal, so 1534 m shows as 1.5 km. Without a fix it says it is
                                // still searching for GPS.
                                if (it < 1000f) "${it.toInt()} m od środka"
                                else String.format(PL, "%.1f km od środka", it / 1000)
                            } ?: "szukam GPS…"
                            Text(
                                "Mapa offline · $distTxt" +
                                    (if (pack.tasks.isNotEmpty()) " · zadania: ${pack.tasks.size}" else ""),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        TextButton(onClick = onClose) { Text("Zamknij") }
                    }
                }

                Column(
                    Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Recentres on the pack centre and leaves the zoom unchanged.
                    FilledTonalButton(onClick = {
                        cx = OfflineMaps.lonToX(pack.lon)
                        cy = OfflineMaps.latToY(pack.lat)
                    }) { Text("Obiekt") }
                    // Recentres on the latest fix. The button stays disabled until the first fix
                    // arrives.
                    FilledTonalButton(
                        onClick = {
                            myLoc?.let { loc ->
                                cx = OfflineMaps.lonToX(loc.longitude)
                                cy = OfflineMaps.latToY(loc.latitude)
                            }
                        },
                        enabled = myLoc != null,
                    ) { Text("Ja") }
                }

                // Attribution is drawn over the map in the bottom-left corner, on a translucent
                // dark background so it stays readable over imagery.
                Text(
                    "Ortofotomapa © GUGiK",
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
