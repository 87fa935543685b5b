/*
 * Provides reverse geocoding for the address line of the photo watermark, and the Compose screen
 * that edits the camera and watermark settings. gpsAddress asks the system Geocoder for one result
 * and turns it into a single cleaned line, caching it in addrCache under rounded coordinates.
 * docAddress asks for that line only when the address setting is on. CameraContent holds each
 * setting in local Compose state that starts from DocSettings, writes every change straight back
 * to DocSettings, and draws a live preview of the watermark from the same state. SwitchRow and
 * CornerPicker are stateless pieces, so the caller's handler has to update the state they show.
 */
package pl.solrerio.app

import android.content.Context
import android.location.Address
import android.location.Geocoder
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.seconds

/**
 * Cache keys are the coordinates formatted in gpsAddress, and values are cleaned non-blank lines.
 * ConcurrentHashMap lets coroutines on different threads read and write it at the same time.
 */
private val addrCache = ConcurrentHashMap<String, String>()

// Plus Code na początku wiersza adresu (np. "G2CC+2X, ") – wycinany z wyniku.
private val plusCode = Regex("^[23456789CFGHJMPQRVWX]{2,8}\\+[23456789CFGHJMPQRVWX]{0,3},?\\s*")

/**
 * Adres do druku w zdjęciu – tylko gdy włączone ustawienie DocSettings.address.
 */
suspend fun docAddress(ctx: Context, lat: Double, lon: Double): String? =
    if (DocSettings.address(ctx)) gpsAddress(ctx, lat, lon) else null

/**
 * Adres z koordynatów przez systemowy Geocoder. Wynik trafia do pamięci
 * podręcznej po współrzędnych zaokrąglonych do 4 miejsc. Brak geocodera,
 * błąd lub przekroczony czas → null.
 */
suspend fun gpsAddress(ctx: Context, lat: Double, lon: Double): String? {
    if (!Geocoder.isPresent()) return null
    // Locale.US keeps a dot as the decimal separator whatever the device locale is. Four decimals
    // round the position to a grid of about 11 m, so (54.200504, 16.500496) and (54.200496,
    // 16.50050) share the key "54.2005,16.5005" and the second call makes no geocoder request.
    val key = "%.4f,%.4f".format(Locale.US, lat, lon)
    // A cache hit returns before any geocoder call and before the 6 s timeout starts.
    addrCache[key]?.let { return it }
    // Po 6 s bez odpowiedzi – null, adres pominięty.
    val address = withTimeoutOrNull(6.seconds) { suspendCancellableCoroutine<Address?> { c ->
        try {
            // Wynik przychodzi callbackiem.
            // The timeout can cancel the continuation before the geocoder answers; the listener
            // then ignores a late callback.
            Geocoder(ctx, PL).getFromLocation(lat, lon, 1, GpsAddressListener(c))
        } catch (_: Throwable) { if (c.isActive) c.resume(null) }
    } } ?: return null
    // Pierwszy wiersz adresu, a gdy go brak – złożony z ulicy, kodu i miejscowości.
    val line = (if (address.maxAddressLineIndex >= 0) address.getAddressLine(0) else null) ?: listOfNotNull(
        address.thoroughfare?.let { "$it${address.subThoroughfare?.let { n -> " $n" } ?: ""}" },
        listOfNotNull(address.postalCode, address.locality).joinToString(" ").takeIf { it.isNotBlank() }
    ).joinToString(", ")
    // Example fallback: thoroughfare "Długa", subThoroughfare "5", postalCode "75-001", locality
    // "Koszalin" gives "Długa 5, 75-001 Koszalin". If all four fields are null the list is empty
    // and the line is "", which is rejected below.
    val country = address.countryName
    // Bez Plus Code na początku i nazwy kraju na końcu.
    val cleaned = plusCode.replace(line, "")
        .let { if (country != null) it.removeSuffix(", $country").removeSuffix(country) else it }
        .trim().trimEnd(',').trim()
    // A blank result returns null before the cache write, so the same coordinates are sent to the
    // geocoder again on the next call. Only non-blank lines are ever cached.
    val cleaned2 = cleaned.ifBlank { return null }
    addrCache[key] = cleaned2
    return cleaned2
}

/* ---------------- Ustawienia aparatu ---------------- */

/**
 * Ustawienia aparatu i znaku wodnego. Każda zmiana trafia od razu do
 * DocSettings; przełączniki i pola tekstowe wołają potem onChange.
 */
@Composable
fun CameraContent(onChange: () -> Unit = {}) {
    // Every remembered value below reads DocSettings only on the first composition. A change made
    // to DocSettings elsewhere while this screen is shown is not picked up until the composable
    // leaves the composition and comes back.
    val ctx = LocalContext.current
    var company by remember { mutableStateOf(DocSettings.company(ctx)) }
    var region by remember { mutableStateOf(DocSettings.region(ctx)) }
    var corner by remember { mutableStateOf(DocSettings.corner(ctx)) }
    var address by remember { mutableStateOf(DocSettings.address(ctx)) }
    var publish by remember { mutableStateOf(DocSettings.sendTeam(ctx)) }

    // Czy ikona aparatu od razu otwiera aparat.
    var direct by remember { mutableStateOf(DocSettings.autoCamera(ctx)) }
    // Each SwitchRow handler sets the local state first, so the switch and its subtitle redraw,
    // then persists the value and then calls onChange.
    SwitchRow("Od razu aparat",
        if (direct) "ikona aparatu otwiera aparat, gdy obiekt jest rozpoznany"
        else "ikona aparatu otwiera najpierw wybór obiektu – aparat przyciskiem",
        direct) {
        direct = it; DocSettings.setAutoCamera(ctx, it); onChange()
    }

    // Tryb szybki: spust zapisuje bez pytania o notatkę.
    var quick by remember { mutableStateOf(DocSettings.tapQuick(ctx)) }
    SwitchRow("Dotknięcie robi szybkie zdjęcia",
        if (quick) "spust zapisuje bez pytania, aparat od razu gotowy na następne; przytrzymanie ikony – tryb z notatką"
        else "po zdjęciu notatka i zapis, jak dotąd; przytrzymanie ikony – tryb szybki",
        quick) {
        quick = it; DocSettings.setTapQuick(ctx, it); onChange()
    }

    // Pytanie o wspólny opis serii przy wyjściu z trybu szybkiego.
    var series by remember { mutableStateOf(DocSettings.seriesNote(ctx)) }
    SwitchRow("Pytaj o opis serii",
        if (series) "przy wyjściu z trybu szybkiego – jeden opis wchodzi w znak wodny wszystkich zdjęć serii"
        else "zdjęcia z trybu szybkiego zapisują się bez opisu",
        series) {
        series = it; DocSettings.setSeriesNote(ctx, it); onChange()
    }

    // Objaśnienie trybu szybkiego.
    Text(
        "W trybie szybkim zdjęcia czekają w telefonie do wyjścia z aparatu – " +
        "dopiero wtedy zapisują się do galerii i idą na serwer, wszystkie z " +
        "opisem serii. Dzięki temu nieudaną klatkę cofa się jednym dotknięciem " +
        "licznika przy spuście. Tryb przełącza się też na samym ekranie aparatu, " +
        "a zrobione zdjęcia otwiera przycisk obok spustu.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)

    // Własny aparat aplikacji albo systemowa aplikacja aparatu.
    var inApp by remember { mutableStateOf(DocSettings.inApp(ctx)) }
    SwitchRow("Aparat Flokiego",
        if (inApp) "pełny ekran z podglądem znaku wodnego, lampą i siatką"
        else "systemowa aplikacja aparatu telefonu",
        inApp) {
        inApp = it; DocSettings.setInApp(ctx, it); onChange()
    }

    // Folder zapisu w galerii (do 60 znaków).
    var subfolder by remember { mutableStateOf(DocSettings.folder(ctx)) }
    // The text is cut to 60 characters before it is stored, so pasting longer text keeps only the
    // first 60. The supporting text reads the stored value from DocSettings, not the local field
    // state.
    OutlinedTextField(
        value = subfolder,
        onValueChange = { subfolder = it.take(60); DocSettings.setFolder(ctx, subfolder); onChange() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Folder zapisu") },
        placeholder = { Text("Floki") },
        supportingText = { Text("Zdjęcia/${DocSettings.folder(ctx)}/<obiekt>/<data> – puste pole: „Floki”") },
        singleLine = true
    )

    // Opis znaku wodnego z objaśnieniem.
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        Text("Znak wodny na zdjęciach dokumentacji (📷 na belce).",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium)
        InfoDot("Każde zdjęcie dostaje w rogu: nazwę obiektu, datę i godzinę, " +
            "współrzędne, adres z GPS oraz nazwę firmy i region. Notatka (jeśli ją " +
            "wpiszesz przy zapisie) dochodzi jako ostatni wiersz. Oryginał bez znaku " +
            "nie jest zachowywany.")
    }

    // Company and region are cut to DocSettings.NAME_MAX before both the local state and the
    // stored value, so the two always match.
    OutlinedTextField(
        value = company, onValueChange = { company = it.take(DocSettings.NAME_MAX); DocSettings.setCompany(ctx, company); onChange() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Nazwa firmy") },
        placeholder = { Text("nazwa w znaku wodnym") },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        singleLine = true,
    )
    OutlinedTextField(
        value = region, onValueChange = { region = it.take(DocSettings.NAME_MAX); DocSettings.setRegion(ctx, region); onChange() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Region") },
        placeholder = { Text("region w znaku wodnym") },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        singleLine = true,
    )

    // Wybór rogu znaku wodnego.
    Text("Położenie znaku wodnego", style = MaterialTheme.typography.labelLarge)
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Choosing a corner persists it and calls onChange, just as the switches and text fields
        // do. The sliders and font chips below persist their values without calling onChange.
        CornerPicker(corner) { corner = it; DocSettings.setCorner(ctx, it); onChange() }
        Column(modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(corner.label, style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold)
            Text("Dotknij róg na podglądzie zdjęcia.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }
    // Wygląd znaku: przezroczystość tła (%), skala tekstu i czcionka.
    var alpha by remember { mutableIntStateOf(DocSettings.bgAlpha(ctx)) }
    var scale by remember { mutableFloatStateOf(DocSettings.textScale(ctx)) }
    var font by remember { mutableStateOf(DocSettings.font(ctx)) }
    Text("Tło znaku: " + if (alpha == 0) "bez tła" else "$alpha %",
        style = MaterialTheme.typography.labelLarge)
    Slider(value = alpha.toFloat(), onValueChange = { alpha = it.toInt(); DocSettings.setBgAlpha(ctx, alpha) },
        valueRange = 0f..80f, steps = 15)
    Text("Wielkość tekstu: ×${"%.1f".format(PL, scale)}",
        style = MaterialTheme.typography.labelLarge)
    // With 8 steps over 0.7..1.6 the slider snaps to 10 positions 0.1 apart. Rounding to one
    // decimal clears float noise, so for example 1.2000001 becomes 12 / 10f = 1.2 before it is
    // stored and shown as "×1,2".
    Slider(value = scale, onValueChange = {
        scale = (it * 10).roundToInt() / 10f; DocSettings.setTextScale(ctx, scale)
    }, valueRange = 0.7f..1.6f, steps = 8)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // Each chip stores its key, not its label, and draws its own label in that font through
        // fontFamilyFor, so the preview and the chips use the same mapping.
        listOf("system" to "Systemowa", "dosis" to "Dosis", "barlow" to "Barlow").forEach { (key, label) ->
            FilterChip(selected = font == key, onClick = {
                font = key; DocSettings.setFont(ctx, key)
            }, label = { Text(label, fontFamily = fontFamilyFor(key)) })
        }
    }
    // Podgląd znaku wodnego na przykładowych danych.
    Text("Podgląd", style = MaterialTheme.typography.labelLarge)
    // Only the horizontal side of the chosen corner affects the preview: corner.left picks start
    // or end alignment and text alignment. Top and bottom corners look the same here.
    Box(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(Color(0xFF6B7D6A)) // tło udające zdjęcie
        .padding(8.dp),
        contentAlignment = if (corner.left) Alignment.CenterStart else Alignment.CenterEnd
    ) {
        // listOfNotNull drops the address line when the GPS address switch is off. It also drops
        // the company line when both names are blank. Company "Abc" with an empty region gives the
        // line "Abc", because blank parts are filtered out before joining.
        val lines = listOfNotNull(
            "Nazwa obiektu",
            "22.11.2026  14:35",
            "54.20050, 16.50050",
            if (address) "ul. Przykładowa 12, 75-001 Koszalin" else null,
            listOf(company, region).filter { it.isNotBlank() }.joinToString(", ").takeIf { it.isNotBlank() }
        )
        // The sizes scale together. At scale 1.6 the font is 19.2 sp and the line height 24 sp.
        // Opacity 40 gives a black background at alpha 0.4, and 0 makes the background fully
        // transparent.
        Text(
            lines.joinToString("\n"),
            modifier = Modifier.clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = alpha / 100f)).padding(6.dp),
            color = Color.White, fontSize = (12 * scale).sp,
            fontFamily = fontFamilyFor(font),
            textAlign = if (corner.left) TextAlign.Start else TextAlign.End,
            lineHeight = (15 * scale).sp,
            style = TextStyle(shadow = Shadow(Color.Black, blurRadius = 3f))
        )
    }

    // Podpowiedź, gdy nazwa firmy jest pusta.
    SmoothExpand(visible = company.isBlank(), stiffness = DRAWER_STIFFNESS) {
        Text("Wpisz nazwę firmy – pojawi się w znaku wodnym.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

    // This switch affects both the preview's address line above and whether docAddress does any
    // geocoding at all.
    SwitchRow("Adres z GPS",
        if (address) "potrzebny internet – bez sieci wiersz adresu zostanie pominięty" else "wyłączony",
        address) { address = it; DocSettings.setAddress(ctx, it); onChange() }

    // The state shown here comes from DocSettings.sendTeam and is written with setSendTeam, even
    // though the local variable is named publish.
    SwitchRow("Wysyłaj zdjęcia obiektów zespołu",
        if (publish) "członkowie zobaczą je w Odinie (Zespół → Dokumentacja)" else "tylko w Twojej galerii",
        publish) { publish = it; DocSettings.setSendTeam(ctx, it); onChange() }

    // Wysyłanie zdjęć własnych obiektów na serwer.
    var own by remember { mutableStateOf(DocSettings.sendOwn(ctx)) }
    SwitchRow("Wysyłaj zdjęcia moich obiektów",
        if (own) "trafiają do galerii obiektu na serwerze, więc widać je w Notatkach i w Odinie"
        else "zostają tylko w galerii telefonu – w Notatkach ich nie będzie",
        own) { own = it; DocSettings.setSendOwn(ctx, it); onChange() }
}

/**
 * The row is controlled: it keeps no state of its own, and the Switch only moves if the caller's
 * onCheckedChange updates the value passed back as checked. The weighted column takes the free
 * width, so long subtitles wrap and the switch stays at the end.
 */
@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean,
                      onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

// Miniatura kadru z czterema polami do wyboru rogu.
@Composable
private fun CornerPicker(corner: WmCorner, onSelect: (WmCorner) -> Unit) {
    // The frame is 148×111 dp and each corner cell is exactly half of it (74×55 dp), so the four
    // cells tile the frame with no gap or overlap. The when below has to cover every WmCorner
    // entry, so adding an entry will not compile until it gets an alignment.
    val corners = WmCorner.entries
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier.size(148.dp, 111.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
    ) {
        // Pole rogu 74×55 dp; wybrany róg pokazuje miniaturę znaku.
        corners.forEach { c ->
            val al = when (c) {
                WmCorner.TL -> Alignment.TopStart
                WmCorner.TR -> Alignment.TopEnd
                WmCorner.BL -> Alignment.BottomStart
                WmCorner.BR -> Alignment.BottomEnd
            }
            // The same alignment places the cell in the frame and its content inside the cell, so
            // the miniature always sits against the outer corner it stands for.
            val selected = c == corner
            Box(
                modifier = Modifier.align(al)
                    .size(74.dp, 55.dp)
                    .clickable { onSelect(c) }
                    .padding(6.dp),
                contentAlignment = al
            ) {
                if (selected) {
                    Column(
                        modifier = Modifier.clip(RoundedCornerShape(4.dp))
                            .background(Color(0xB0000000)).padding(4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The selected cell shows a dark block with one wider 4 dp bar and three
                        // shorter 3 dp bars in translucent white, sketching the watermark's title
                        // and its lines below. The other cells show only a faint outlined box.
                        Box(Modifier.width(34.dp).height(4.dp).background(Color.White))
                        listOf(28, 30, 24).forEach {
                            Box(Modifier.width(it.dp).height(3.dp).background(Color(0xCCFFFFFFL)))
                        }
                    }
                } else {
                    Box(Modifier.size(34.dp, 22.dp)
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                            RoundedCornerShape(4.dp)))
                }
            }
        }
    }
}
