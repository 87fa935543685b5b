/*
 * Shows a full-screen review dialog after a capture. It loads the selected photo off the main
 * thread, scales it to fit the screen and draws a watermark over it, built from the place, the
 * shot, the note and the company line. A bottom panel collects a note, a task flag and team
 * sharing, and hands them to the caller through onSave. The caller owns place, shots, saving and
 * sendToTeam. This composable keeps note, task, selection and the details toggle in saveable
 * state, and clears only note and task after each save. Pill gives the panel's toggles a shared
 * look.
 */
package pl.solrerio.app

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Almost opaque dark background of the bottom panel, so the photo shows through only faintly.
 */
private val Panel = Color(0xF2121619)
/**
 * Low-alpha white used for the outline of unselected pills, ghost buttons and the unfocused note
 * field.
 */
private val PanelLine = Color(0x2EFFFFFF)
/**
 * Opaque grey for secondary text, icons of unselected pills and disabled content.
 */
private val GhostDim = Color(0xFFBFC6D1)

/**
 * Ekran po strzale: pełnoekranowy podgląd zdjęcia (ze znakiem wodnym)
 * i panel na dole z miejscem, notatką, zadaniem, zapisem oraz opcjami
 * zespołowymi. Szczegóły galerii chowają się pod przełącznikiem.
 */
@Composable
internal fun DocReview(
  place: DocPlace,
  shots: List<DocShot>,
  saving: Boolean,
  sendToTeam: Boolean,
  onSendTeam: (Boolean) -> Unit,
  onChangePlace: () -> Unit,
  onSave: (note: String, copyLast: Boolean, addTask: Boolean) -> Unit,
  onDiscard: () -> Unit,
) {
  // The context is captured once and reused by the settings reads, the bitmap loaders and the
  // details text below.
  val context = LocalContext.current
  // rememberSaveable – stan przeżywa obrót ekranu.
  var note by rememberSaveable { mutableStateOf("") }
  // Task flag chosen for the next save; it is reset to false after either save button.
  var task by rememberSaveable { mutableStateOf(false) }
  // Raw selection index; it may point past the list if shots shrinks, so it is read only through
  // the clamped value below.
  var selected by rememberSaveable { mutableIntStateOf(0) }
  // Whether the gallery details block is expanded; saves do not reset it.
  var detailsOpen by rememberSaveable { mutableStateOf(false) }
  // Clamps the saved index into the list range, e.g. selected = 3 with 2 shots gives current = 1,
  // and an empty list gives 0, so shot below is null.
  val current = selected.coerceIn(0, (shots.size - 1).coerceAtLeast(0))
  // Null only when shots is empty, which leaves the preview on the spinner and the watermark
  // empty.
  val shot = shots.getOrNull(current)
  // Team sharing counts only when the caller's flag is on and the place belongs to a team, so a
  // stale true flag has no effect on places without a teamId.
  val sharesWithTeam = sendToTeam && place.teamId != null

  // Dane do znaku wodnego liczone raz.
  val companyLine = remember { DocSettings.companyLine(context) }
  val corner = remember { DocSettings.corner(context) }
  val style = remember { DocSettings.style(context) }

  // Wspólne kolory i obrys obu przycisków konturowych.
  val ghostColors = ButtonDefaults.outlinedButtonColors(
    contentColor = Color.White,
    disabledContentColor = GhostDim,
  )
  // Shared outline for both ghost buttons.
  val ghostBorder = BorderStroke(1.dp, PanelLine)

  // Wczytanie zdjęcia poza głównym wątkiem.
  val frame = produceState<Bitmap?>(null, shot?.uri) {
    // With no shot the value is set to null, which brings back the spinner.
    value = shot?.let { withContext(Dispatchers.IO) { thumbAt1800(context, it) } }
  }
  // Recomputed on every recomposition, so each keystroke in the note updates the watermark shown
  // on the preview at once.
  val watermark = shot?.let { watermarkLines(place, it, note, companyLine) }.orEmpty()

  // onDismissRequest does nothing, so back presses and outside taps are ignored and the dialog
  // closes only through the caller reacting to onDiscard or onSave.
  Dialog(
    onDismissRequest = {},
    properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
  ) {
    // The preview fills the whole box and the top bar and panel are drawn over it, so the panel
    // covers the lower part of the photo.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
      // Rozmiar obszaru podglądu – z niego liczona skala zdjęcia.
      var host by remember { mutableStateOf(IntSize.Zero) }

      // ── Podgląd ze znakiem wodnym ──
      Box(
        Modifier.fillMaxSize().onSizeChanged { host = it },
        contentAlignment = Alignment.Center,
      ) {
        // Null until the IO load finishes, and also when there is no shot.
        val base = frame.value
        if (base == null) {
          CircularProgressIndicator(color = Color.White)
        } else {
          // Zdjęcie dopasowane do obszaru, znak wodny rysowany na nim.
          val density = LocalDensity.current
          // Fit scale is the smaller axis ratio, e.g. host 1080×2000 and bitmap 1800×1350 give 0.6
          // and about 1.48, so 0.6 and a 1080×810 draw size.
          val scale = minOf(
            host.width.toFloat() / base.width,
            host.height.toFloat() / base.height,
          )
          // Before the first measure host is zero, so the scale and both sizes are 0 and the guard
          // below skips drawing.
          val drawW = (base.width * scale).toInt()
          val drawH = (base.height * scale).toInt()
          if (drawW > 0 && drawH > 0) {
            // The box is sized exactly to the fitted picture, so the canvas below shares its
            // bounds and the watermark lands on the photo's corners, not the screen's.
            Box(Modifier.size(with(density) { drawW.toDp() }, with(density) { drawH.toDp() })) {
              // ContentScale.Fit fills the box without distortion because the box already has the
              // bitmap's aspect ratio.
              Image(
                bitmap = base.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
              )
              Canvas(Modifier.fillMaxSize()) {
                // Draws on the platform canvas at the picture's pixel size; the last argument
                // tells it whether the note is non-blank.
                drawWatermark(
                  drawContext.canvas.nativeCanvas,
                  size.width.toInt(),
                  size.height.toInt(),
                  watermark,
                  corner,
                  style,
                  note.isNotBlank(),
                )
              }
            }
          }
        }
      }

      // ── Górny pasek: zamknięcie i licznik zdjęć ──
      Row(
        Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(14.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Same onDiscard as the ghost button in the panel; disabled while saving so a save in
        // progress cannot be abandoned.
        Surface(
          onClick = onDiscard,
          modifier = Modifier.size(44.dp),
          enabled = !saving,
          shape = CircleShape,
          color = Color(0x99000000),
          content = ComposableSingletonsDocReview.discardCrossContent,
        )
        Spacer(Modifier.width(10.dp))
        // The counter is one-based and appears only with several shots, e.g. current = 1 of 3
        // reads "2 z 3".
        if (shots.size > 1) {
          Surface(shape = RoundedCornerShape(14.dp), color = Color(0x99000000)) {
            Text(
              "${current + 1} z ${shots.size}",
              Modifier.padding(10.dp, 5.dp),
              color = Color.White,
              fontSize = 12.sp,
            )
          }
        }
      }

      // ── Dolny panel ──
      val panelShape = RoundedCornerShape(20.dp, 20.dp, 0.dp, 0.dp)
      // Aligned to the bottom of the black box, on top of the preview.
      Surface(
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
        shape = panelShape,
        color = Panel,
      ) {
        // The insets come first, so the 460 dp cap applies to the content inside them and the
        // keyboard pushes the panel up; scrolling after the cap lets taller content scroll instead
        // of growing.
        Column(
          Modifier
            .navigationBarsPadding()
            .imePadding()
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState())
            .padding(14.dp, 10.dp, 14.dp, 14.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // The thumbnail strip appears only with more than one shot.
          if (shots.size > 1) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
              // Each thumbnail has its own state keyed on its uri.
              items(shots.size) { i ->
                val s = shots[i]
                val thumb = produceState<Bitmap?>(null, s.uri) {
                  // The thumbnail loader runs inside the producer scope; the box stays an empty
                  // tile until a bitmap is present.
                  thumbStateAt240(context, s)
                }
                // Tapping sets the raw index; the current shot is fully opaque and the others are
                // dimmed to 0.45.
                Box(
                  Modifier.size(52.dp).clip(RoundedCornerShape(10.dp))
                    .background(Color(0x22FFFFFF))
                    .clickable { selected = i }
                    .alpha(if (i == current) 1f else 0.45f),
                  contentAlignment = Alignment.TopStart,
                ) {
                  thumb.value?.let {
                    Image(
                      it.asImageBitmap(), null, Modifier.fillMaxSize(),
                      contentScale = ContentScale.Crop,
                    )
                  }
                }
              }
            }
          }

          // ── Wiersz pigułek: miejsce, zadanie, zespół ──
          Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // weight with fill = false lets the place pill shrink when space runs short, without
            // stretching it to fill the row.
            Pill(onClick = onChangePlace, enabled = !saving, selected = false, modifier = Modifier.weight(1f, fill = false)) {
              Icon(
                painterResource(R.drawable.ic_pin), null, Modifier.size(16.dp),
                tint = GhostDim,
              )
              Spacer(Modifier.width(6.dp))
              // The name takes the leftover width and ellipsizes, so the fixed "zmień" label after
              // it keeps its space.
              Text(place.name, color = Color.White, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f, fill = false), overflow = TextOverflow.Ellipsis, maxLines = 1,
              )
              Spacer(Modifier.width(6.dp))
              // Długa nazwa miejsca skraca się, żeby „zmień” zostało widoczne.
              Text("zmień", color = GhostDim, fontSize = 12.sp)
            }

            // Toggles only local state; the value reaches the caller through onSave.
            Pill(onClick = { task = !task }, enabled = !saving, selected = task) {
              Text(
                if (task) "✓ zadanie" else "zadanie", color = if (task) Color.Black else Color.White,
                fontSize = 13.sp, fontWeight = if (task) FontWeight.SemiBold else FontWeight.Normal,
              )
            }

            // Without a teamId there is no team pill, so team sharing cannot be turned on.
            if (place.teamId != null) {
              // The pill asks the caller to flip the flag it owns; the highlight follows
              // sharesWithTeam, not the raw flag.
              Pill(onClick = { onSendTeam(!sendToTeam) }, enabled = !saving, selected = sharesWithTeam) {
                Icon(
                  painterResource(R.drawable.ic_group), null, Modifier.size(16.dp),
                  tint = if (sharesWithTeam) Color.Black else GhostDim,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                  "zespół", color = if (sharesWithTeam) Color.Black else Color.White,
                  fontSize = 13.sp,
                  fontWeight = if (sharesWithTeam) FontWeight.SemiBold else FontWeight.Normal,
                )
              }
            }
          }

          // An extra hint appears only while the task flag is on.
          if (task) {
            Text(
              "Notatka będzie treścią zadania, zdjęcie pójdzie w załączniku.",
              color = GhostDim, style = MaterialTheme.typography.bodySmall,
            )
          }

          // Every edit turns newlines into spaces and keeps the first 80 characters, so pasted
          // multi-line text becomes one line of at most 80 characters, wrapped into at most two
          // visual lines.
          OutlinedTextField(
            value = note,
            onValueChange = { note = it.replace("\n", " ").take(80) },
            modifier = Modifier.fillMaxWidth(), enabled = !saving,
            label = {
              Text(
                if (shots.size > 1) "Notatka do wszystkich (opcjonalnie)"
                else "Notatka (opcjonalnie)",
              )
            },
            supportingText = { Text("${note.length}/80 · dwie ostatnie linijki znaku wodnego") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            singleLine = false, maxLines = 2,
            colors = OutlinedTextFieldDefaults.colors(
              focusedTextColor = Color.White, unfocusedTextColor = Color.White,
              disabledTextColor = GhostDim, cursorColor = Color.White,
              focusedBorderColor = Color.White, unfocusedBorderColor = PanelLine,
              focusedLabelColor = Color.White, unfocusedLabelColor = GhostDim,
              focusedSupportingTextColor = GhostDim, unfocusedSupportingTextColor = GhostDim,
            ),
          )

          // Passes false as copyLast together with the task flag, then clears note and task; the
          // selected shot and details toggle stay as they are.
          Button(
            onClick = { onSave(note, false, task); note = ""; task = false },
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = !saving,
          ) {
            // The label follows the task flag.
            FitText(if (task) "Zapisz i dodaj zadanie" else "Zapisz")
          }

          Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // Both ghost buttons take equal width, with the same 48 dp minimum height.
            OutlinedButton(
              onClick = onDiscard, modifier = Modifier.weight(1f).heightIn(min = 48.dp),
              enabled = !saving,
              colors = ghostColors, border = ghostBorder,
              content = ComposableSingletonsDocReview.discardButtonText,
            )
            // Same as the main save but passes true as copyLast; it also clears note and task
            // afterwards.
            OutlinedButton(
              onClick = { onSave(note, true, task); note = ""; task = false },
              modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = !saving,
              colors = ghostColors, border = ghostBorder,
              content = ComposableSingletonsDocReview.saveAndNextButtonText,
            )
          }

          // ── Przełącznik szczegółów ──
          Text(
            text = (if (detailsOpen) "Mniej ▴" else "Szczegóły ▾"),
            modifier = Modifier.clickable { detailsOpen = !detailsOpen }.padding(vertical = 2.dp),
            color = GhostDim, fontSize = 13.sp,
          )
          // The details column is composed through SmoothExpand, driven by detailsOpen.
          SmoothExpand(detailsOpen) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
              // Own upload is shown only when team sharing is off, so team sharing takes
              // precedence over the sendOwn setting.
              val own = !sharesWithTeam && DocSettings.sendOwn(context)
              val folder = DocSettings.folder(context)
              // The branch order matters: the team suffix wins when both could apply, and with
              // neither the suffix is empty.
              val target = when {
                sharesWithTeam -> " + Odin (Zespół → Dokumentacja)"
                own -> " + Odin (galeria obiektu, Notatki)"
                else -> ""
              }
              // Path shown as folder setting, then a folder name derived from the place name, then
              // today's date formatted with DAY; the date is read each time this recomposes.
              Text(
                "Galeria: $folder/${folderName(place.name)}/${LocalDate.now().format(DAY)}$target",
                color = GhostDim, style = MaterialTheme.typography.bodySmall,
              )
              // Same precedence as target: team, then own upload, then phone gallery only.
              Text(
                when {
                  sharesWithTeam ->
                    "Zespół ${place.teamName.orEmpty()} zobaczy to zdjęcie w Odinie."
                  own ->
                    "Zdjęcie trafi też do galerii obiektu na serwerze – zobaczysz je w Notatkach."
                  else -> "Zdjęcie zostaje tylko w galerii telefonu."
                },
                color = GhostDim, style = MaterialTheme.typography.bodySmall,
              )
              // The settings hint shows only while the company setting is blank.
              if (DocSettings.company(context).isBlank()) {
                Text(
                  "Nazwę firmy i region do znaku wodnego ustawisz w Ustawienia → Aparat.",
                  color = Color(0xFF8FB4FF), style = MaterialTheme.typography.bodySmall,
                )
              }
            }
          }

          // A progress row is added at the end of the panel while the caller reports saving.
          if (saving) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              CircularProgressIndicator(
                modifier = Modifier.padding(end = 10.dp).size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
              )
              Text("Zapisuję…", color = Color.White)
            }
          }
        } // Kolumna panelu
      } // Powierzchnia panelu
    }
  }
}

/**
 * Zaokrąglony przełącznik w wierszu panelu; wybrany dostaje jasne tło
 * zamiast obrysu.
 */
@Composable
private fun Pill(
  onClick: () -> Unit,
  enabled: Boolean,
  selected: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable RowScope.() -> Unit,
) {
  // A selected pill gets a light filled background with no outline, an unselected one a faint fill
  // with the PanelLine outline; the 38 dp minimum keeps pills of different content the same
  // height.
  Surface(
    onClick = onClick, enabled = enabled, shape = CircleShape,
    color = if (selected) Color(0xFFDCE6F2) else Color(0x1AFFFFFF),
    // Obrys tylko w stanie niewybranym.
    border = if (selected) null else BorderStroke(1.dp, PanelLine),
    modifier = modifier.heightIn(min = 38.dp),
  ) { Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, content = content) }
}
