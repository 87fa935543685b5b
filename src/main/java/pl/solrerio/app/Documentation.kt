/*
 * Runs the on-site photo documentation flow: it picks a place, captures photos, reviews them,
 * watermarks them, saves them to the gallery and queues them for upload. DocumentationFlow holds
 * all the UI state in remembered values and switches between the place picker, review, camera,
 * series-note dialog and summary dialog based on that state. Each captured file becomes a DocShot
 * through addCameraShot. Its coordinates come from bestOrDocLocation and
 * documentationFlowCoordsFor. save() then passes the shot list to saveShots on the IO dispatcher.
 * saveShots handles each shot on its own and reports a success count and the last error back
 * through Ref holders.
 */
package pl.solrerio.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Prefers a fix from RecentFixes that is at most 60 s old. Only when there is none does it fall
 * back to docLocation, which can wait up to 15 s before using the last known position.
 */
private suspend fun bestOrDocLocation(ctx: Context): Location? =
    RecentFixes.best(60_000L)?.first ?: docLocation(ctx)

/** Ustawia świeżo zrobioną fotkę jako pending shot. */
private suspend fun addCameraShot(place: DocPlace, f: File, ctx: Context, here: MutableState<Location?>,
                                  shots: MutableState<List<DocShot>>) {
    // współrzędne: najpierw świeży fix (do 60 s), potem docLocation, na końcu ostatnia znana pozycja
    val fix = withContext(Dispatchers.IO) { bestOrDocLocation(ctx) }
    // If no fix was found, the position from the flow's startup is used. When neither is inside
    // the place's bounds, the place centre is used and the shot is flagged as approximate.
    val (lat, lon, inGeofence) = documentationFlowCoordsFor(place, fix ?: here.value)
    // File.lastModified returns 0 when the time cannot be read, so the capture time then falls
    // back to the current clock.
    val d = f.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis()
    val addr = docAddress(ctx, lat, lon)
    // Replaces the list with this one shot instead of appending to it. Quick mode passes a
    // throwaway state and appends the result to the series itself.
    shots.value = listOf(DocShot(Uri.fromFile(f), d, lat, lon, inGeofence, f, addr))
}

/** Znakuje shoty, zapisuje je do galerii i kolejkuje wysyłkę; liczy sukcesy i zapamiętuje ostatni błąd. */
private suspend fun saveShots(
    list: List<DocShot>, ctx: Context, place: DocPlace, meta: String, dev: String, corner: WmCorner,
    lastUri: Ref.ObjectRef<String?>,
    forceTask: Marker?, sendToTeam: MutableState<Boolean>,
    done: Ref.IntRef, lastError: Ref.ObjectRef<String?>,
) {
    // Each shot runs in its own runCatching. A failure in one shot is recorded and the loop moves
    // on to the rest.
    for (sh in list) {
        val res = runCatching {
            val bm = loadForDoc(ctx, sh.uri)
            try {
                // 1) znak wodny i zapis lokalny, niezależnie od sieci
                val lines = watermarkLines(place, sh, meta, dev)
                // Watermarking comes before the gallery save and the upload encoding, and both of
                // those reuse the same bitmap `bm`. The bitmap is recycled only in the finally
                // block, after both have run.
                burnWatermark(bm, lines, corner, DocSettings.style(ctx), meta.isNotBlank())
                // A shot counts as a team shot only when the toggle is on and the place has a
                // team. saveToGallery receives this flag, and team shots skip PhotoQueue.
                val inTeam = sendToTeam.value && place.teamId != null
                lastUri.element = saveToGallery(ctx, bm, place, sh, meta, inTeam)

                // 2) wysyłka przez kolejkę, gdy zdjęcie nie idzie do zespołu
                if (!inTeam) {
                    // forceTask, the marker created in save(), takes priority and uploads under
                    // the marker's clientId. Without it, own photos are uploaded only when sendOwn
                    // is enabled. Otherwise the shot stays local only.
                    val target = when {
                        forceTask != null -> PhotoTarget(null, forceTask.clientId)
                        // własne zdjęcia wysyłamy tylko przy włączonym DocSettings.sendOwn;
                        // id == -1 oznacza zdjęcie bez projektu
                        DocSettings.sendOwn(ctx) -> if (place.id == -1) PhotoTarget()
                            else PhotoTarget(place.id)
                        else -> null
                    }
                    if (target != null)
                        PhotoQueue.add(ctx, uploadJpeg(bm), target, sh.takenAt, meta, sh.lat, sh.lon)
                }
            } finally { bm.recycle() }
        }
        // `done` counts only the shots that succeeded. `lastError` is overwritten on each failure,
        // so only the message of the final failing shot survives.
        if (res.isSuccess) done.element++
        res.exceptionOrNull()?.let { lastError.element = it.message }
        // The temporary capture file is deleted whether the save succeeded or failed.
        sh.tempFile?.delete()
    }
}

/** Pozycja do dokumentacji: świeży fix (do 15 s), inaczej ostatnia znana. */
suspend fun docLocation(ctx: Context): Location? =
    withTimeoutOrNull(15_000) { currentLocationOrNull(ctx) } ?: lastKnownLocation(ctx)

/**
 * Współrzędne zdjęcia: fix, gdy jest na obiekcie (albo zdjęcie jest bez obiektu); inaczej środek
 * obiektu, oznaczony jako przybliżony (trzecia wartość).
 */
internal fun documentationFlowCoordsFor(place: DocPlace, loc: Location?): Triple<Double, Double, Boolean> =
    if (loc != null && (place.id == -1 || place.contains(loc.latitude, loc.longitude))) Triple(loc.latitude, loc.longitude, false)
    else Triple(place.lat, place.lon, true)

/** Odległość na liście obiektów: "350 m", "1,2 km". */
fun distLabel(m: Float): String = if (m < 1000f) "${m.roundToInt()} m" else "%.1f km".format(PL, m / 1000f)

/**
 * Dokumentacja na miejscu: obiekt (rozpoznany z pozycji, wybrany albo „bez obiektu"), aparat,
 * przegląd każdego zdjęcia, znak wodny, zapis w galerii i wysyłka (PhotoQueue albo dokumentacja
 * zespołu). [placeId] null – obiekt z pozycji, a gdy go nie ma, wybór z listy.
 */
@Composable
fun DocumentationFlow(placeId: Int?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pid = remember { mutableStateOf(placeId) }
    val here = remember { mutableStateOf<Location?>(null) }
    val hereFix = remember { mutableStateOf<Location?>(null) }
    val noPlaceTown = remember { mutableStateOf<String?>(null) }
    val shots = remember { mutableStateOf<List<DocShot>>(emptyList()) }
    val series = remember { mutableStateListOf<DocShot>() }
    val sendToTeam = remember { mutableStateOf(DocSettings.sendTeam(ctx)) }
    var camera by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var askSeries by remember { mutableStateOf(false) }
    var quick by remember { mutableStateOf(DocSettings.tapQuick(ctx)) }
    var tick by remember { mutableIntStateOf(0) }
    // pid null means no place is chosen yet. -1 builds a pseudo-place at hereFix, named after the
    // resolved town or "Bez obiektu". It stays null until hereFix is known.
    val place = when (val id = pid.value) {
        null -> null
        -1 -> hereFix.value?.let { DocPlace(-1, noPlaceTown.value ?: "Bez obiektu", it.latitude, it.longitude, 0, null) }
        else -> DocPlaces.byId(ctx, id)
    }
    // The in-app camera opens only if every requested permission was granted. Otherwise a toast
    // explains why.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.all { it }) camera = true
        else Toast.makeText(ctx, "Bez zgody na aparat nie zrobisz zdjęcia", Toast.LENGTH_LONG).show()
    }
    // Systemowa aplikacja aparatu (gdy wyłączony „Aparat Flokiego").
    var systemShot by remember { mutableStateOf<File?>(null) }
    // `place` is captured from the composition in which this callback was created. A failed or
    // cancelled capture (ok == false) is ignored.
    val systemCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = systemShot
        if (ok && f != null && place != null) scope.launch { addCameraShot(place, f, ctx, here, shots) }
    }
    // Two paths lead to a photo. With the in-app camera disabled, the system camera writes into a
    // cache file. With it enabled, the DocCamera branch is shown, after the runtime permissions
    // are checked or requested.
    fun openCamera() {
        // Storage write permission is requested only below API 29. On newer versions the list
        // holds CAMERA alone.
        val perms = listOfNotNull(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE.takeIf { Build.VERSION.SDK_INT < 29 })
        if (!DocSettings.inApp(ctx)) {
            // The timestamped name gives each capture its own file under cacheDir/doc. mkdirs
            // makes sure the folder exists before FileProvider hands out a URI for it.
            val f = File(File(ctx.cacheDir, "doc").apply { mkdirs() }, "shot_${System.currentTimeMillis()}.jpg")
            systemShot = f
            // The authority must match a FileProvider declared for "<packageName>.files". If it
            // does not, getUriForFile throws.
            systemCamera.launch(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f))
        } else if (perms.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }) camera = true
        else cameraPermission.launch(perms.toTypedArray())
    }
    // Pozycja do odległości na liście; bez obiektu – obiekt, na którym się stoi.
    LaunchedEffect(Unit) {
        // Runs once per composition entry. The position feeds the picker distances and is the
        // fallback for shot coordinates.
        here.value = withContext(Dispatchers.IO) { fetchRecentOrDocLocation(ctx) }
        // With no place given, the app tries to find the place at the current position. If it
        // finds none, or the position is unknown, it opens the picker instead of the camera.
        if (pid.value == null) {
            val at = here.value?.let { DocPlaces.at(ctx, it.latitude, it.longitude) }
            if (at == null) picking = true
            else { pid.value = at.id; if (DocSettings.autoCamera(ctx)) openCamera() }
        } else if (DocSettings.autoCamera(ctx)) openCamera()
    }
    // Zapis zdjęć z notatką; liczba zapisanych albo ostatni błąd w komunikacie.
    fun save(list: List<DocShot>, note: String, addTask: Boolean, next: Boolean) {
        // Without a resolved place, nothing is saved and `saving` stays false.
        val p = place ?: return
        saving = true
        scope.launch {
            val done = Ref.IntRef()
            val lastError = Ref.ObjectRef<String?>()
            val lastUri = Ref.ObjectRef<String?>()
            // With addTask, a marker is created at the first shot's coordinates. A placeId of -1
            // or any non-positive id becomes null. The marker is stored before the uploads and
            // then passed as forceTask.
            val task = if (addTask) list.firstOrNull()?.let { sh ->
                Marker.new(sh.lat, sh.lon, null, note.trim()).copy(placeId = p.id.takeIf { it > 0 }).also { MarkerStore.save(ctx, it) }
            } else null
            withContext(Dispatchers.IO) {
                // A missing company line becomes "", which watermarkLines receives as `dev`.
                saveShots(list, ctx, p, note, DocSettings.companyLine(ctx).orEmpty(), DocSettings.corner(ctx), lastUri, task, sendToTeam, done, lastError)
            }
            saving = false
            // Clearing shots leaves the review branch. Incrementing tick re-keys the thumbnail
            // producer so the summary shows the new photos.
            shots.value = emptyList()
            tick++
            Toast.makeText(ctx, lastError.element?.let { "Nie zapisano: $it" } ?: "Zapisano w galerii: ${done.element}", Toast.LENGTH_LONG).show()
            // "Next" goes straight back to the camera after saving.
            if (next) camera = true
        }
    }
    when {
        // The picker takes precedence over every other state. Dismissing it closes the whole flow
        // when no place is resolved yet, and otherwise just returns. "No place" resolves the town
        // asynchronously and hides the picker only if pid became -1.
        place == null || picking -> DocPlacePicker(here.value,
            onPick = { pid.value = it.id; picking = false },
            onNoPlace = { scope.launch { resolveHereTown(ctx, here, hereFix, noPlaceTown, pid); if (pid.value == -1) picking = false } },
            onDismiss = { if (place == null) onClose() else picking = false })
        // Discarding deletes the temp files of all reviewed shots and reopens the camera.
        shots.value.isNotEmpty() -> DocReview(place, shots.value, saving, sendToTeam.value, { sendToTeam.value = it },
            onChangePlace = { picking = true },
            onSave = { note, next, task -> save(shots.value, note, task, next) },
            onDiscard = { shots.value.forEach { it.tempFile?.delete() }; shots.value = emptyList(); camera = true })
        camera -> DocCamera(place, quick, { quick = it }, series,
            onShot = { f ->
                scope.launch {
                    // In quick mode the camera stays open and each shot is added to the series.
                    // Otherwise the camera closes and the single shot moves to the review branch
                    // on the next composition.
                    if (quick) { val one = mutableStateOf<List<DocShot>>(emptyList()); addCameraShot(place, f, ctx, here, one); series += one.value }
                    else { camera = false; addCameraShot(place, f, ctx, here, shots) }
                }
            },
            onUndo = { series.removeLastOrNull()?.tempFile?.delete() },
            onOpenShots = { shots.value = series.toList(); series.clear(); camera = false },
            onClose = {
                camera = false
                if (series.isNotEmpty()) { if (DocSettings.seriesNote(ctx)) askSeries = true else { save(series.toList(), "", false, false); series.clear() } }
            })
        // Both buttons call onDone, so the series is always saved and cleared here, with an empty
        // note when the user skips the description.
        askSeries -> SeriesNoteDialog { note ->
            askSeries = false
            save(series.toList(), note, false, false)
            series.clear()
        }
        else -> {
            // Re-runs whenever the place name or tick changes. `first` is the count shown as
            // "Dziś" and `second` holds the thumbnail bitmaps.
            val thumbs by produceState(0 to emptyList<ImageBitmap>(), place.name, tick) {
                value = withContext(Dispatchers.IO) { loadDocThumbnails(ctx, place.name) }
            }
            AlertDialog(onDismissRequest = onClose,
                title = ComposableSingletonsDocumentationKt.documentationTitle,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(place.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            TextButton(onClick = { picking = true }, content = ComposableSingletonsDocumentationKt.changePlaceButtonText)
                        }
                        Text("Dziś: ${thumbs.first}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The thumbnail row is omitted entirely when there are no bitmaps.
                        if (thumbs.second.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            val content = ItemImageContent(thumbs.second)
                            items(thumbs.second.size) { with(content) { invoke(it) } }
                        }
                    }
                },
                confirmButton = { Button(onClick = ::openCamera, content = ComposableSingletonsDocumentationKt.cameraButtonContent) },
                dismissButton = { TextButton(onClick = onClose, content = ComposableSingletonsDocumentationKt.closeButtonText) })
        }
    }
}

// Wybór obiektu: lista znanych obiektów (najbliższe pierwsze), szukanie i „bez obiektu".
@Composable
private fun DocPlacePicker(known: Location?, onPick: (DocPlace) -> Unit, onNoPlace: () -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    var q by remember { mutableStateOf("") }
    // Bez znanej pozycji – odległości od bieżącej.
    val here by produceState(known, known) { if (value == null) value = withContext(Dispatchers.IO) { fetchDocLocation(ctx) } }
    val all = remember(here) {
        // Without a position every distance is 0f. Because sortedBy is stable, the places then
        // keep the order returned by DocPlaces.all.
        DocPlaces.all(ctx).sortedBy { p -> here?.let { p.distanceM(it.latitude, it.longitude) } ?: 0f }
    }
    // The query is trimmed and matched as a case-insensitive substring, and a blank query shows
    // all places. For example, " park" matches "Park Leśny".
    val list = all.filter { q.isBlank() || it.name.contains(q.trim(), ignoreCase = true) }
    AlertDialog(onDismissRequest = onDismiss,
        title = ComposableSingletonsDocumentationKt.placePickerTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true, label = ComposableSingletonsDocumentationKt.searchLabel)
                // The list is capped at 320 dp tall so the search field and the "no place" button
                // stay on screen.
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    val content = DocPlaceItemContent(list, onPick, here)
                    items(list.size) { content(this, it) }
                }
                TextButton(onClick = onNoPlace, content = ComposableSingletonsDocumentationKt.noPlaceButtonText)
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsDocumentationKt.cancelButtonText) })
}

// Opis serii z trybu szybkiego: jeden opis do znaku wodnego wszystkich zdjęć.
@Composable
private fun SeriesNoteDialog(onDone: (String) -> Unit) {
    var note by remember { mutableStateOf("") }
    // The empty dismiss handler keeps the dialog open on an outside tap or back press. The user
    // has to pick one of the two buttons.
    AlertDialog(onDismissRequest = {},
        text = {
            OutlinedTextField(note, { note = it.replace("\n", " ").take(80) }, Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsDocumentationKt.seriesNotePlaceholder)
        },
        confirmButton = { Button(onClick = { onDone(note) }, content = ComposableSingletonsDocumentationKt.saveButtonText) },
        dismissButton = { TextButton(onClick = { onDone("") }, content = ComposableSingletonsDocumentationKt.noDescriptionButtonText) })
}
