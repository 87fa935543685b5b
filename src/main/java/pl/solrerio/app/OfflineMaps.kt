/*
 * Downloads orthophoto tiles covering a user place's area into app storage so the map works
 * without signal, and holds shared Compose contents for its buttons. start builds the area box
 * with bboxOf and the top zoom with plan, then queues every EPSG:3857 tile from MIN_Z to that
 * level. Each missing tile goes through fetch: from SHARP_MIN_Z up it first tries sharpTile, which
 * rebuilds the tile from EPSG:2180 source tiles via puwg, and otherwise downloads it from VARIANTS
 * through get. progress and version are Compose state written on the main thread, and jobs maps a
 * place id to its running Job; delete, cancel and the job's own cleanup all check jobs. Once every
 * tile has been tried, meta.json is written, and pack and has read it back.
 */
package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Pobieranie i trzymanie kafelków ortofotomapy (Geoportal, WMTS/WMS)
 * do obszaru miejsca użytkownika, żeby mapa działała bez zasięgu:
 *  - limit rozmiaru = obszar + margines miejsca + 300 m buforu;
 *  - najwyższy poziom powiększenia dobierany do rozmiaru obszaru (plan);
 *  - aktualizacja = wyczyszczenie kafelków i pobranie od nowa.
 *
 * Each content is one lambda created with the object, so every call site shares the same instance.
 */
object OfflineMaps {
    internal val mapIcon: @Composable () -> Unit = { Ic(pl.solrerio.app.R.drawable.ic_map, size = 18.dp, contentDescription = "Mapa offline") }

    internal val yesButton: @Composable RowScope.() -> Unit = {
        Ic(pl.solrerio.app.R.drawable.ic_pin, size = 18.dp)
        Spacer(Modifier.width(4.dp))
        Text("Ja")
    }

    internal val objectButton: @Composable RowScope.() -> Unit = {
        Text("◎ Obiekt")
    }

    internal val openButton: @Composable RowScope.() -> Unit = {
        FitText("Otwórz")
    }

    internal val refreshButton: @Composable RowScope.() -> Unit = {
        FitText("Odśwież")
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Przerwij")
    }

    internal val closeButton: @Composable RowScope.() -> Unit = {
        Text("Zamknij")
    }

    /**
     * Half the side of the square that the WMS variant splits into 2^z tiles per axis: at level z
     * a tile is 2R/2^z wide, x counted from -R and y from +R downward.
     */
    private const val R = 20037508.342789244
    /**
     * Downloads always start at this level; plan may lower the top level from MAX_Z, but not below
     * 16.
     */
    private const val MIN_Z = 13
    private const val MAX_Z = 19
    private const val MAX_TILES = 3000   // twardy limit zachłanności appki
    /**
     * Added to the place's own margin in bboxOf on every side of the box.
     */
    const val MARGIN_M = 300.0
    private const val EST_KB = 30        // szacunek wagi kafelka (jpg)
    private const val EST_KB_HI = 90     // szacunek wagi kafelka 512 px
    /**
     * Also selects the 90 KB estimate and the 512 px sharp tile size in fetch.
     */
    private const val HI_PX_Z = 17       // od tego poziomu kafelki ostre mają 512 px
    private const val SHARP_MIN_Z = 15   // od tego poziomu kafelki składane z siatki EPSG:2180
    private const val KT = 512           // rozmiar kafelka siatki EPSG:2180 w px
    private const val K0E = 100000.0     // początek siatki EPSG:2180 (easting)
    private const val K0N = 850000.0     // początek siatki EPSG:2180 (northing)
    /** Usługa ortofotomapy; ustawienie `solrerio.orto` wskazuje inny adres (np. zastępczą usługę na tej maszynie). */
    private val BASE get() = System.getProperty("solrerio.orto") ?: "https://mapy.geoportal.gov.pl/wss/service/PZGIK/ORTO/"
    /**
     * WMTS GetTile base for the EPSG:2180 grid; sharpTile appends TILEMATRIX, TILEROW and TILECOL.
     */
    private val ORTO2180 get() = BASE + "WMTS/StandardResolution?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0" +
        "&LAYER=ORTOFOTOMAPA&STYLE=default&TILEMATRIXSET=EPSG%3A2180&FORMAT=image%2Fjpeg" +
        "&TILEMATRIXPREFIX=EPSG%3A2180%3A"

    /** Źródła kafelków EPSG:3857 (z, x, y) -> URL; ostatnio udane próbowane jako pierwsze. */
    private val VARIANTS: List<(Int, Int, Int) -> String> = listOf(
        { z, x, y ->
            "${BASE}WMTS/StandardResolution?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=ORTOFOTOMAPA" +
                "&STYLE=default&TILEMATRIXSET=EPSG:3857&TILEMATRIX=EPSG:3857:$z&TILEROW=$y&TILECOL=$x" +
                "&FORMAT=image/jpeg"
        },
        { z, x, y ->
            "${BASE}WMTS/StandardResolution?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=ORTOFOTOMAPA" +
                "&STYLE=default&TILEMATRIXSET=EPSG:3857&TILEMATRIX=$z&TILEROW=$y&TILECOL=$x&FORMAT=image/jpeg"
        },
        { z, x, y ->
            val s = 2 * R / 2.0.pow(z)
            // s is the tile side, x0 its left edge and y1 its top edge, so the box spans x0..x0+s
            // by y1-s..y1.
            val x0 = x * s - R
            val y1 = R - y * s
            "${BASE}WMS/StandardResolution?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=Raster&STYLES=" +
                "&SRS=EPSG:3857&BBOX=$x0,${y1 - s},${x0 + s},$y1&WIDTH=256&HEIGHT=256&FORMAT=image/jpeg"
        },
    )

    /** Indeks w VARIANTS, który ostatnio zadziałał. */
    @Volatile
    private var pref = 0

    /**
     * Snapshot of one download: tiles handled so far, tiles planned, and how many of the handled
     * ones failed.
     */
    class Progress(val done: Int, val total: Int, val failed: Int)
    /**
     * Compose-observable map from placeId to the latest snapshot; a running job writes it on the
     * main thread, and cancel, delete and the job's cleanup remove it.
     */
    val progress = mutableStateMapOf<Int, Progress>()
    /** Aktywne pobrania, placeId -> Job. */
    private val jobs = mutableMapOf<Int, Job>()
    /**
     * SupervisorJob keeps one place's failed download from cancelling the others; IO suits the
     * blocking network and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Licznik zmian (usunięcie/koniec pobierania), obserwowany przez
     *  stan Compose. */
    var version by mutableIntStateOf(0)
    /**
     * Posts progress from worker coroutines to the main thread, where the Compose state is
     * written.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Rozdzielczości (m/px) poziomów siatki EPSG:2180: mianownik skali × 0,28 mm. */
    private val ORTO_RES = doubleArrayOf(
        30238155.714285716, 15119077.857142858, 7559538.928571429, 3779769.4642857146,
        1889884.7321428573, 944942.3660714286, 472471.1830357143, 236235.59151785716,
        94494.23660714286, 47247.11830357143, 23623.559151785714, 9449.423660714287,
        4724.711830357143, 1889.8847321428573, 944.9423660714286, 472.4711830357143,
        236.23559151785716,
    ).map { it * 0.00028 }

    /** Pobrane kafelki źródłowe EPSG:2180, limit wg liczby bajtów. */
    private val srcCache = object : LruCache<String, ByteArray>(24 * 1024 * 1024) {
        // Size is counted in bytes, so the 24 MiB cap bounds the stored JPEG bytes rather than the
        // number of entries.
        override fun sizeOf(k: String, v: ByteArray): Int = v.size
    }

    /**
     * Unfinished task marker stored in the pack.
     */
    class TaskPin(val lat: Double, val lon: Double, val note: String)

    /**
     * Contents of meta.json after a finished download; bbox is [minLon, minLat, maxLon, maxLat],
     * tiles counts successes only, bytes is the total .jpg size and at is the write time in ms.
     */
    class Pack(
        val placeId: Int,
        val name: String,
        val lat: Double,
        val lon: Double,
        val radiusM: Int,
        val ring: List<DoubleArray>?,
        val bbox: DoubleArray,
        val maxZ: Int,
        val tiles: Int,
        val bytes: Long,
        val at: Long,
        val tasks: List<TaskPin>,
    )

    /**
     * Every pack lives under filesDir/offline, in one subdirectory per place id.
     */
    private fun root(ctx: Context): File = File(ctx.filesDir, "offline")

    private fun dir(ctx: Context, id: Int): File = File(root(ctx), id.toString())

    /**
     * Tiles are stored as <id>/z/x/y.jpg; start treats a non-empty file here as already
     * downloaded.
     */
    fun tileFile(ctx: Context, placeId: Int, z: Int, x: Int, y: Int): File =
        File(dir(ctx, placeId), "$z/$x/$y.jpg")

    /**
     * Longitude to a fraction of world width: -180 gives 0, 0 gives 0.5 and 180 gives 1;
     * multiplying by 2^z gives a tile column.
     */
    fun lonToX(lon: Double): Double = (lon + 180) / 360

    fun xToLon(x: Double): Double = x * 360 - 180

    /**
     * Web Mercator latitude to a fraction of world height, growing southward: lat 0 gives 0.5, and
     * northern latitudes give values below 0.5.
     */
    fun latToY(lat: Double): Double {
        val r = Math.toRadians(lat)
        return (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2
    }

    /**
     * Inverse of latToY; y 0.5 gives 0°.
     */
    fun yToLat(y: Double): Double = Math.toDegrees(atan(sinh((1 - 2 * y) * PI)))

    /** Obszar do pobrania: [minLon, minLat, maxLon, maxLat] z obrysu pola
     *  (albo koła o promieniu miejsca) plus margines miejsca i bufor. */
    fun bboxOf(p: UserPlace): DoubleArray {
        val area = p.area
        val minLon: Double
        val maxLon: Double
        val minLat: Double
        val maxLat: Double
        // A ring needs at least 3 points; it[0] is read as longitude and it[1] as latitude.
        if (area != null && area.size >= 3) {
            minLon = area.minOf { it[0] }
            maxLon = area.maxOf { it[0] }
            minLat = area.minOf { it[1] }
            maxLat = area.maxOf { it[1] }
        } else {
            // Uses 111320 m per degree of latitude, with longitude degrees shrunk by cos(lat).
            // Example: radius 100 m gives dLat ≈ 0.000898°, and at lat 52 dLon ≈ 0.00146°.
            val dLat = p.radiusM / 111320.0
            val dLon = p.radiusM / (cos(Math.toRadians(p.lat)) * 111320.0)
            minLon = p.lon - dLon
            maxLon = p.lon + dLon
            minLat = p.lat - dLat
            maxLat = p.lat + dLat
        }
        // The margin is the place's own plus 300 m; marginM 50 widens each side by 350 m, about
        // 0.00314° of latitude. mLon always uses p.lat, even when a ring is given.
        val m = p.marginM + MARGIN_M
        val mLat = m / 111320.0
        val mLon = m / (cos(Math.toRadians(p.lat)) * 111320.0)
        return doubleArrayOf(minLon - mLon, minLat - mLat, maxLon + mLon, maxLat + mLat)
    }

    /** Zakres kafelków [x0, y0, x1, y1] obszaru na poziomie z. */
    private fun tileRange(b: DoubleArray, z: Int): IntArray {
        // y0 comes from maxLat (b[3]) and y1 from minLat because y grows southward. Example: at z
        // 13, n is 8192 and lon 0 falls in column 4096.
        val n = (1 shl z).toDouble()
        return intArrayOf(
            floor(lonToX(b[0]) * n).toInt(),
            floor(latToY(b[3]) * n).toInt(),
            floor(lonToX(b[2]) * n).toInt(),
            floor(latToY(b[1]) * n).toInt(),
        )
    }

    private fun countAt(b: DoubleArray, z: Int): Int {
        val r = tileRange(b, z)
        // Ranges are inclusive, so a box inside a single tile counts 1.
        return (r[2] - r[0] + 1) * (r[3] - r[1] + 1)
    }

    /** Najwyższy poziom mieszczący się w limicie kafelków i łączna liczba kafelków. */
    fun plan(p: UserPlace): Pair<Int, Int> {
        val b = bboxOf(p)
        var maxZ = MAX_Z
        // Lowers the top level while the total over MIN_Z..maxZ exceeds MAX_TILES, stopping at 16,
        // so a large area can still plan more than 3000 tiles. Example: if 13..19 sums to 5000 and
        // 13..18 to 1300, maxZ becomes 18.
        while (maxZ > 16 && (MIN_Z..maxZ).sumOf { countAt(b, it) } > MAX_TILES) maxZ--
        return maxZ to (MIN_Z..maxZ).sumOf { countAt(b, it) }
    }

    fun estimateMb(p: UserPlace): Double {
        val b = bboxOf(p)
        val maxZ = plan(p).first
        // Tiles at z ≥ 17 are priced at 90 KB and lower ones at 30 KB; the KB sum divided by 1024
        // gives MB. Example: 200 tiles below 17 plus 100 at 17 gives (6000 + 9000)/1024 ≈ 14.6 MB.
        return (MIN_Z..maxZ).sumOf { z -> countAt(b, z) * (if (z >= HI_PX_Z) EST_KB_HI else EST_KB) } / 1024.0
    }

    /** Pakiet z meta.json; null, gdy brak lub uszkodzony. */
    fun pack(ctx: Context, id: Int): Pack? = runCatching {
        // A missing file, bad JSON or missing lat, lon or bbox ends in null through runCatching.
        // Optional keys fall back to r 100, max_z 18 and zero counts.
        val o = JSONObject(File(dir(ctx, id), "meta.json").readText())
        val ring = o.optJSONArray("ring")?.let { a ->
            List(a.length()) { doubleArrayOf(a.getJSONArray(it).getDouble(0), a.getJSONArray(it).getDouble(1)) }
        }
        val bb = o.getJSONArray("bbox")
        val tasks = o.optJSONArray("tasks") ?: JSONArray()
        Pack(
            placeId = id,
            name = o.optString("name"),
            lat = o.getDouble("lat"),
            lon = o.getDouble("lon"),
            radiusM = o.optInt("r", 100),
            ring = ring,
            bbox = DoubleArray(4) { bb.getDouble(it) },
            maxZ = o.optInt("max_z", 18),
            tiles = o.optInt("tiles"),
            bytes = o.optLong("bytes"),
            at = o.optLong("at"),
            tasks = List(tasks.length()) { i ->
                val t = tasks.getJSONObject(i)
                // A task entry without lat or lon throws, so the whole pack reads as null.
                TaskPin(t.getDouble("lat"), t.getDouble("lon"), t.optString("note"))
            },
        )
    }.getOrNull()

    /**
     * A place counts as downloaded only once meta.json exists, so tiles left by an aborted first
     * download don't count.
     */
    fun has(ctx: Context, placeId: Int): Boolean = File(dir(ctx, placeId), "meta.json").isFile

    fun delete(ctx: Context, placeId: Int) {
        // The job is removed before cancelling, so its pending progress posts and its finally
        // block no longer see it as the owner and skip their updates.
        val job = jobs.remove(placeId)
        job?.cancel()
        progress.remove(placeId)
        dir(ctx, placeId).deleteRecursively()
        // Cancellation is cooperative, and fetches in progress may still write tiles after the
        // first delete, so the directory is deleted again once the job completes.
        job?.invokeOnCompletion { dir(ctx, placeId).deleteRecursively() }
        version++
    }

    /** Przerwij trwające pobieranie (kafelki pozostają na dysku). */
    fun cancel(placeId: Int) {
        // Tiles and any earlier meta.json stay on disk; a later start skips the non-empty tiles
        // already there.
        jobs.remove(placeId)?.cancel()
        progress.remove(placeId)
    }

    /** Czy aktywna sieć ma dostęp do internetu. Błąd sprawdzenia =
     *  zakładamy, że jest sieć. */
    fun online(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // With no active network caps is null, so the result is false.
        caps?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(true)

    // --- pobieranie ---------------------------------------------------------

    /** Odpal pobieranie obszaru miejsca; z refresh=true wyczyść kafelki
     *  i pobierz od zera. Praca idzie we własnym scope. */
    fun start(ctx: Context, p: UserPlace, refresh: Boolean = false) {
        // One download per place: a second start while one is active is ignored, even with
        // refresh.
        if (jobs[p.id]?.isActive == true) return
        val app = ctx.applicationContext
        val bbox = bboxOf(p)
        val (maxZ, total) = plan(p)
        // Shows progress at 0 before the job runs.
        progress[p.id] = Progress(0, total, 0)
        // Started lazily so the job is in jobs before its body runs; the body's identity checks
        // against jobs[p.id] depend on that entry.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val me = coroutineContext[Job]
            try {
                // After this log line, markers are fetched; a failure there gives an empty task
                // list instead of stopping the download.
                EventLog.add(app, "Mapa offline: pobieram „${p.name}” ($total kafelków)")
                // Niezrobione znaczniki zadań (z backendu) zapisywane w pakiecie.
                val taskPins = runCatching { Remote.markers(app, p.id) }
                    .getOrDefault(emptyList())
                    .filter { !it.done }
                    .map { TaskPin(it.lat, it.lon, it.note) }
                // Only subdirectories (the zoom levels) are removed, so meta.json stays and has()
                // remains true during the refresh.
                if (refresh) {
                    // Wyczyść tylko KAFELKI (meta.json zostaje).
                    dir(app, p.id).listFiles()?.filter { it.isDirectory }
                        ?.forEach { it.deleteRecursively() }
                }
                // Holds every tile of levels MIN_Z..maxZ, coarse levels first; its size equals
                // total because plan uses the same ranges.
                val todo = mutableListOf<Triple<Int, Int, Int>>()
                for (z in MIN_Z..maxZ) {
                    val r = tileRange(bbox, z)
                    for (x in r[0]..r[2]) for (y in r[1]..r[3]) todo.add(Triple(z, x, y))
                }
                var done = 0
                var failed = 0
                val lock = Any()
                // At most 3 tiles are fetched at once, although one coroutine per tile is created
                // up front.
                val sem = Semaphore(3)
                // Postęp publikowany na głównym wątku, tylko dla wciąż
                // aktualnego joba tego miejsca.
                todo.map { t ->
                    async {
                        sem.withPermit {
                            // Checked after the permit is taken, so queued tiles stop once the job
                            // is cancelled.
                            ensureActive()
                            val (z, x, y) = t
                            val f = tileFile(app, p.id, z, x, y)
                            // A non-empty file counts as done without network access; refresh has
                            // already removed these.
                            val ok = (f.isFile && f.length() > 0) || fetch(z, x, y, f)
                            // done and failed are shared by every tile coroutine on IO threads;
                            // the lock keeps the counts and the snapshot consistent.
                            synchronized(lock) {
                                done++
                                if (!ok) failed++
                                val snap = Progress(done, total, failed)
                                mainHandler.post {
                                    // Drops stale posts: after cancel, delete or a new start for
                                    // the place, this job no longer owns the entry.
                                    if (jobs[p.id] === me && me?.isActive == true)
                                        progress[p.id] = snap
                                }
                            }
                        }
                    }
                }.awaitAll()
                // Counts every .jpg under the place directory, including tiles kept from earlier
                // runs.
                val sizeBytes = dir(app, p.id)
                    .walkTopDown().filter { it.isFile && it.name.endsWith(".jpg") }
                    .sumOf { it.length() }
                // tiles records successes only. The file is written only after every tile has been
                // tried, so a first download makes has() true only at the end.
                JSONObject()
                    .put("name", p.name)
                    .put("lat", p.lat).put("lon", p.lon).put("r", p.radiusM)
                    .put("bbox", JSONArray(bbox.toList()))
                    .put("max_z", maxZ).put("tiles", total - failed)
                    .put("bytes", sizeBytes).put("at", System.currentTimeMillis())
                    .put("tasks", JSONArray(taskPins.map {
                        JSONObject().put("lat", it.lat).put("lon", it.lon).put("note", it.note)
                    }))
                    .apply {
                        // Obrys pola
                        p.area?.let { ring ->
                            put("ring", JSONArray(ring.map { JSONArray().put(it[0]).put(it[1]) }))
                        }
                    }
                    .also { File(dir(app, p.id), "meta.json").writeText(it.toString()) }
                // Logs the successes over the total, with the size in MB of 1048576 bytes.
                EventLog.add(app, "Mapa offline „${p.name}”: ${total - failed}/$total kafelków, " +
                    String.format(PL, "%.1f MB", sizeBytes / 1048576.0))
            } finally {
                // Sprzątanie na głównym wątku, także po anulowaniu.
                withContext(Dispatchers.Main + NonCancellable) {
                    // A newer job for the place may own the entry; only the owner clears progress
                    // and jobs and bumps version.
                    if (jobs[p.id] === me) {
                        progress.remove(p.id)
                        jobs.remove(p.id)
                        version++
                    }
                }
            }
        }
        // Stored before start() so the owner checks inside the body find this job.
        jobs[p.id] = job
        job.start()
    }

    /** Współrzędne geograficzne -> PUWG 1992 (EPSG:2180): [easting, northing]. */
    fun puwg(lat: Double, lon: Double): DoubleArray {
        // e2 and ep2 follow from f, nu is the radius at phi, and m is a series in phi. Easting and
        // northing are powers of a = dl·cos(phi), with longitude measured from 19°, then scaled by
        // 0.9993 and shifted.
        val f = 0.003352810681182319
        val e2 = (2 - f) * f
        val ep2 = e2 / (1 - e2)
        val phi = Math.toRadians(lat)
        val dl = Math.toRadians(lon - 19)
        val sinPhi = sin(phi)
        val cosPhi = cos(phi)
        val tanPhi = tan(phi)
        val nu = 6378137.0 / sqrt(1 - e2 * sinPhi * sinPhi)
        val t = tanPhi * tanPhi
        val c = ep2 * cosPhi * cosPhi
        val a = dl * cosPhi
        val m = ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi -
            (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * sin(2 * phi) +
            (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * sin(4 * phi) -
            sin(phi * 6) * (35 * e2 * e2 * e2 / 3072)) * 6378137.0
        val easting = nu * 0.9993 * (a + (1 - t + c) * a.pow(3) / 6 +
            (5 - 18 * t + t * t + 72 * c - 58 * ep2) * a.pow(5) / 120) + 500000
        val northing = (m + nu * tanPhi * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * a.pow(4) / 24 +
            (61 - 58 * t + t * t + 600 * c - 330 * ep2) * a.pow(6) / 720)) * 0.9993 - 5300000
        return doubleArrayOf(easting, northing)
    }

    /** Kafelek EPSG:3857 przepróbkowany z kafelków ortofotomapy w układzie
     *  EPSG:2180 (siatka 17×17 punktów, interpolacja dwuliniowa); null,
     *  gdy nie da się go złożyć. */
    private fun sharpTile(z: Int, x: Int, y: Int, size: Int): Bitmap? {
        val n = (1 shl z).toDouble()
        // A 17×17 grid of points (16 cells per side) over the tile, each projected to EPSG:2180,
        // with their extent tracked.
        val gridE = DoubleArray(17 * 17)
        val gridN = DoubleArray(17 * 17)
        var minE = Double.MAX_VALUE
        var maxE = -Double.MAX_VALUE
        var maxN = -Double.MAX_VALUE
        var minN = Double.MAX_VALUE
        for (j in 0..16) for (i in 0..16) {
            // Same as xToLon and yToLat applied to (x + i/16)/n and (y + j/16)/n.
            val lon = (x + i / 16.0) / n * 360 - 180
            val lat = Math.toDegrees(atan(sinh((1 - (y + j / 16.0) * 2 / n) * PI)))
            val pt = puwg(lat, lon)
            val k = j * 17 + i
            gridE[k] = pt[0]
            gridN[k] = pt[1]
            minE = min(minE, pt[0])
            maxE = max(maxE, pt[0])
            minN = min(minN, pt[1])
            maxN = max(maxN, pt[1])
        }
        // Metres per output pixel along the longer side of the projected extent.
        val mpp = max(maxE - minE, maxN - minN) / size
        // ORTO_RES runs from coarse to fine, so this picks the coarsest level whose resolution is
        // at most 1.25×mpp. Example: mpp 0.3 gives threshold 0.375, which picks level 14 at ≈0.265
        // m. No match gives the finest level.
        var level = ORTO_RES.indexOfFirst { it <= 1.25 * mpp }
        if (level < 0) level = ORTO_RES.size - 1
        var tries = 0
        // Up to three levels are tried; each missing or wrongly sized source tile moves one level
        // coarser and restarts the mosaic.
        attempts@ while (tries < 3) {
            if (level < 0) return null
            val res = ORTO_RES[level]
            val span = res * KT
            // Source columns count east from K0E and rows south from K0N; span is the metres
            // covered by one source tile, e.g. level 14 gives ≈0.2646·512 ≈ 135.5 m.
            val c0 = floor((minE - K0E) / span).toInt()
            val c1 = floor((maxE - K0E) / span).toInt()
            val r0 = floor((K0N - maxN) / span).toInt()
            val r1 = floor((K0N - minN) / span).toInt()
            // Points west of or north of the grid origin can't be built.
            if (c0 < 0 || r0 < 0) return null
            val cols = c1 - c0 + 1
            val rows = r1 - r0 + 1
            // Caps the mosaic at 16 source tiles, which bounds the buffer at 16·512·512 pixels.
            if (cols * rows > 16) return null
            val w = cols * KT
            val h = rows * KT
            val src = IntArray(w * h)
            for (r in r0..r1) for (c in c0..c1) {
                val key = "$level/$r/$c"
                // Keyed by level/row/col; a failed fetch isn't cached, so another output tile that
                // needs it retries it.
                val bytes = srcCache.get(key)
                    ?: runCatching { get("$ORTO2180&TILEMATRIX=EPSG:2180:$level&TILEROW=$r&TILECOL=$c", 10000) }
                        .getOrNull()?.also { srcCache.put(key, it) }
                val bmp = bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
                if (bmp == null || bmp.width != KT || bmp.height != KT) {
                    // brak kafelka: spróbuj poziom o grubszej rozdzielczości
                    level--
                    tries++
                    continue@attempts
                }
                // Copies the 512×512 tile into its block of the w-wide mosaic.
                bmp.getPixels(src, (r - r0) * KT * w + (c - c0) * KT, w, 0, 0, KT, KT)
                bmp.recycle()
            }
            // Projected coordinates of the mosaic's top-left corner.
            val originE = c0 * span + K0E
            val originN = K0N - r0 * span
            val out = IntArray(size * size)
            // Output pixels per grid cell: 16 for 256 px and 32 for 512 px.
            val cells = size / 16.0
            for (py in 0 until size) {
                // Pixel centre in grid-cell units: with size 256, py 0 gives gy 0.03125, iy 0 and
                // fy 0.03125. iy is capped at 15 so k+18 stays at or below 288, the last grid
                // index.
                val gy = (py + 0.5) / cells
                val iy = min(15, gy.toInt())
                val fy = gy - iy
                for (px in 0 until size) {
                    val gx = (px + 0.5) / cells
                    val ix = min(15, gx.toInt())
                    val fx = gx - ix
                    val k = iy * 17 + ix
                    // The projected position is interpolated bilinearly from the cell's four grid
                    // corners rather than projecting every pixel.
                    val e = (gridE[k] * (1 - fx) + gridE[k + 1] * fx) * (1 - fy) +
                        (gridE[k + 17] * (1 - fx) + gridE[k + 18] * fx) * fy
                    val nn = (gridN[k] * (1 - fx) + gridN[k + 1] * fx) * (1 - fy) +
                        (gridN[k + 17] * (1 - fx) + gridN[k + 18] * fx) * fy
                    // The -0.5 aligns with source pixel centres; clamping sx0 and sy0 to w-2 and
                    // h-2 keeps the +1 neighbours inside src.
                    val sx = (e - originE) / res - 0.5
                    val sy = (originN - nn) / res - 0.5
                    val sx0 = floor(sx).toInt().coerceIn(0, w - 2)
                    val sy0 = floor(sy).toInt().coerceIn(0, h - 2)
                    val tx = (sx - sx0).coerceIn(0.0, 1.0)
                    val ty = (sy - sy0).coerceIn(0.0, 1.0)
                    val i = sy0 * w + sx0
                    val p00 = src[i]
                    val p10 = src[i + 1]
                    val p01 = src[i + w]
                    val p11 = src[i + w + 1]
                    // kanał koloru (przesunięcie bitowe) interpolowany dwuliniowo
                    fun ch(shift: Int): Int =
                        (((p00 shr shift and 0xff) * (1 - tx) + (p10 shr shift and 0xff) * tx) * (1 - ty) +
                            ((p01 shr shift and 0xff) * (1 - tx) + (p11 shr shift and 0xff) * tx) * ty + 0.5)
                            .toInt().coerceIn(0, 255)
                    // Red, green and blue are interpolated separately, and alpha is forced to 0xff
                    // so the output is opaque.
                    out[py * size + px] = (ch(16) shl 16) or 0xff000000.toInt() or (ch(8) shl 8) or ch(0)
                }
            }
            return Bitmap.createBitmap(out, size, size, Bitmap.Config.ARGB_8888)
        }
        // Three failed levels give null.
        return null
    }

    /** Pobierz kafelek do pliku f (przez plik .part); true = zapisany. */
    private fun fetch(z: Int, x: Int, y: Int, f: File): Boolean {
        // From SHARP_MIN_Z up, first tries a tile rebuilt from EPSG:2180 sources at 512 px (z ≥
        // 17) or 256 px; any failure falls through to plain downloads.
        if (z >= SHARP_MIN_Z) {
            val bmp = runCatching { sharpTile(z, x, y, if (z >= HI_PX_Z) 512 else 256) }.getOrNull()
            if (bmp != null) {
                f.parentFile?.mkdirs()
                // Written to .part and then renamed, so f never holds a partial JPEG that start
                // would count as done.
                val part = File(f.path + ".part")
                val ok = runCatching {
                    FileOutputStream(part).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                }.getOrDefault(false)
                bmp.recycle()
                if (ok && part.renameTo(f)) return true
            }
        }
        // The last working variant comes first, then the rest in order: pref 1 gives [1, 0, 2].
        val order = (listOf(pref) + VARIANTS.indices).distinct()
        // Two passes over all variants.
        repeat(2) {
            for (v in order) {
                // The WMS variant gets 15 s and the WMTS ones 8 s; exceptions and null responses
                // both move on to the next variant.
                val bytes = runCatching { get(VARIANTS[v](z, x, y), if (v == 2) 15000 else 8000) }
                    .getOrNull() ?: continue
                // The first variant that answers is remembered for later tiles; a write failure
                // after that returns false without trying the others.
                pref = v
                f.parentFile?.mkdirs()
                val part = File(f.path + ".part")
                return runCatching {
                    part.writeBytes(bytes)
                    part.renameTo(f)
                }.getOrDefault(false)
            }
        }
        return false
    }

    /** Treść obrazka spod url; null przy kodzie innym niż 200, typie
     *  innym niż image/ albo zbyt małej odpowiedzi. */
    private fun get(url: String, timeout: Int): ByteArray? {
        // Network exceptions aren't caught here; every caller wraps this call in runCatching.
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = timeout
        c.readTimeout = timeout
        c.setRequestProperty("User-Agent", "ExampleMaps (Android; mapa offline)")
        try {
            if (c.responseCode != 200) return null
            val type = c.contentType
            if (type == null || !type.startsWith("image/")) return null
            val bytes = c.inputStream.use { it.readBytes() }
            // Bodies of 100 bytes or less are treated as no image.
            return if (bytes.size > 100) bytes else null
        } finally {
            // The connection is closed on every path, including the early returns.
            c.disconnect()
        }
    }

}
