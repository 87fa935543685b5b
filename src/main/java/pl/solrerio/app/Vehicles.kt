/*
 * A Compose settings section edits the user's vehicle plates, where the first plate is the main
 * vehicle, and a chip row picks the active vehicle on the main screen. VehiclesEditor starts from
 * the lists kept in Prefs, refreshes the plates from Remote once, and sends every add, delete or
 * reorder through save(). The list returned by the server then replaces the one on screen, and a
 * shared busy flag disables the editing controls while a save runs. Bluetooth links and the local
 * switches are written straight to Prefs. VehicleBtDialog picks from the phone's paired devices,
 * which it gets from bondedDevices, and hands the result back through onSave.
 */
package pl.solrerio.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editor listy aut z przypisaniem Bluetooth i rodzaju jazdy. Pierwsze auto jest główne.
 */
@Composable
fun VehiclesEditor() {
    // The context is used for Prefs, for every Remote call and for the Toasts.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefs is remembered, so one instance serves the whole composition; the state holders below
    // read their starting values from it only once.
    val prefs = remember { Prefs(context) }

    // Starts from the locally stored list and is later replaced only by lists that come back from
    // Remote. Index 0 is always the main vehicle.
    var plates by remember { mutableStateOf(prefs.vehicles) }
    // This is not Compose state. It is re-read on each recomposition and only changes wording in
    // the hint texts.
    val hasOdometer = prefs.odometer
    // True while a save() is running; the star, delete, add and day-off controls test it.
    var busy by remember { mutableStateOf(false) }
    var newPlate by remember { mutableStateOf("") }
    // auto czekające na potwierdzenie usunięcia
    var deletePlate by remember { mutableStateOf<String?>(null) }

    // auto, którego przypisanie Bluetooth jest edytowane (null = brak okna)
    var editingPlate by remember { mutableStateOf<String?>(null) }
    // Maps a plate to its VehicleLink. It is kept only in Prefs and is never passed to pushPlates.
    var links by remember { mutableStateOf(prefs.vehicleLinks) }

    // dni wolne – przejazdy prywatne
    var offdayPrivate by remember { mutableStateOf(Remote.offdayPrivate(context)) }
    LaunchedEffect(Unit) {
        // Runs once on first composition. If the fetch fails, the list read from local prefs stays
        // in place; a save that ended meanwhile has already shown the server's newer list.
        val shown = plates
        // The comparison is by value. For example, shown is [A, B] and a star tap saves [B, A]
        // before the fetch returns [A, B]; plates no longer equals shown, so the older fetched
        // list is dropped.
        withContext(Dispatchers.IO) { Remote.fetchPlates(context) }.onSuccess {
            if (plates == shown) plates = it
            // Re-read only after a successful fetch, so the switch shows whatever Remote holds
            // after the refresh.
            offdayPrivate = Remote.offdayPrivate(context)
        }
    }
    // toggle „tablica przy każdym przejeździe” (bez zapisu na serwer)
    var platesAlways by remember { mutableStateOf(prefs.platesAlways) }
    // wieczorne pytanie priv/biz po służbowym przejeździe wieczorem (lokalne)
    var eveningHint by remember { mutableStateOf(prefs.eveningHint) }

    // zapis listy aut w tle; na czas zapisu przyciski są wyłączone
    fun save(list: List<String>) {
        // busy is set before the coroutine starts, so the buttons are disabled in the very next
        // frame and a second tap cannot start a parallel save.
        busy = true
        scope.launch {
            // pushPlates runs off the main thread and returns a Result. busy is cleared before
            // either branch runs, so a failure also re-enables the controls.
            val result = withContext(Dispatchers.IO) { Remote.pushPlates(context, list) }
            busy = false
            result.onSuccess {
                // The list the server returns replaces plates, not the list that was sent. On
                // failure plates stays as it was, so the screen falls back to the list from before
                // the edit.
                plates = it
                Toast.makeText(context, "Zapisano", Toast.LENGTH_SHORT).show()
            }
            result.onFailure {
                Toast.makeText(context, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // The dialog is shown for as long as editingPlate is set. A null link removes the plate's
    // entry; any other link adds or overwrites it. The map is persisted at once and the dialog
    // then closes, while dismissing closes it without touching links.
    editingPlate?.let { plate ->
        VehicleBtDialog(
            plate = plate,
            current = links[plate],
            onDismiss = { editingPlate = null },
            onSave = { link ->
                links = if (link == null) links - plate else links + (plate to link)
                prefs.vehicleLinks = links
                editingPlate = null
            },
        )
    }
    // Confirming clears deletePlate before saving, so the dialog closes while the save runs. The
    // list minus one plate drops the first matching entry, so [A, B, C] minus B sends [A, C]. If A
    // is removed, B becomes the main vehicle.
    deletePlate?.let { toRemove ->
        AlertDialog(
            onDismissRequest = { deletePlate = null },
            title = { Text("Usunąć $toRemove?") },
            text = {
                Text(
                    "Pojazd zniknie z listy jazd (historii świadczeń nie kasujemy). " +
                        "Jego przejazdy oraz podgląd licznika spadną na auto główne. " +
                        "Licznika głównego nie da się usunąć (wyłącz we wtyczce HA).",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    deletePlate = null
                    save(plates - toRemove)
                }) { Text("Usuń") }
            },
            dismissButton = {
                TextButton(onClick = { deletePlate = null }) { Text("Anuluj") }
            },
        )
    }

    // animateContentSize with drawerSpring() animates the height change when cards are added or
    // removed.
    Column(
        modifier = Modifier.animateContentSize(drawerSpring()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The clause about Home Assistant appears only when hasOdometer is true.
        Text(
            "Pierwszy to auto główne" +
                (if (hasOdometer) " – jego licznik czyta Home Assistant" else "") +
                ". Każdemu autu przypisz jego Bluetooth i rodzaj jazd: po połączeniu " +
                "z tym autem przejazd sam dostanie właściwy numer i rodzaj " +
                "(np. auto prywatne – prywatny).",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Each plate gets one card. primary marks index 0, which decides the star state, the
        // subtitle and whether the star can be tapped.
        plates.forEachIndexed { index, plate ->
            val primary = index == 0
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Column(
                    modifier = Modifier.padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LicensePlate(plate, heightDp = 34.dp)
                        Spacer(Modifier.weight(1f))
                        // The star moves the tapped plate to the front and saves the result, so
                        // tapping C in [A, B, C] sends [C, A, B]. The Toast appears at once,
                        // before the server has answered.
                        IconButton(
                            onClick = {
                                save(listOf(plate) + (plates - plate))
                                Toast.makeText(context, "$plate – teraz auto główne",
                                    Toast.LENGTH_SHORT).show()
                            },
                            enabled = !busy && !primary,
                        ) {
                            Icon(
                                Icons.Filled.Star,
                                contentDescription = if (primary) "Auto główne"
                                else "Ustaw $plate jako auto główne",
                                tint = if (primary) Color(0xFFFFC107)
                                else MaterialTheme.colorScheme.onSurfaceVariant
                                    .copy(alpha = 0.45f),
                            )
                        }
                        // Only opens the confirmation dialog; the delete itself happens when it is
                        // confirmed.
                        IconButton(onClick = { deletePlate = plate }, enabled = !busy) {
                            Icon(Icons.Filled.Delete, contentDescription = "Usuń $plate",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    // The branches are checked in order, so a non-primary card never gets the
                    // odometer text even when hasOdometer is true.
                    Text(
                        when {
                            !primary -> "auto zastępcze · ☆ – ustaw jako główne"
                            hasOdometer -> "★ auto główne · licznik z Home Assistant"
                            else -> "★ auto główne"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (primary) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Tapping the row sets editingPlate, which opens VehicleBtDialog for this
                    // plate.
                    BtRow(
                        link = links[plate],
                        onClick = { editingPlate = plate },
                    )
                }
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every edit is upper-cased and cut to its first 15 characters, so pasting
            // "wx12345abcdefghijk" keeps "WX12345ABCDEFGH".
            OutlinedTextField(
                value = newPlate,
                onValueChange = { newPlate = it.uppercase().take(15) },
                modifier = Modifier.weight(1f),
                label = { Text(if (plates.isEmpty()) "Numer rejestracyjny" else "Kolejny pojazd") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    if (!busy && newPlate.isNotBlank()) {
                        // The Done key bypasses the button's enabled flag, so it repeats the same
                        // busy and blank guard itself. The field is cleared at once, so text typed
                        // before a failed save is not kept.
                        save(plates + newPlate.trim())
                        newPlate = ""
                    }
                }),
            )
            // Adds the trimmed text to the end of the current list. Nothing here compares it with
            // plates already in the list; the list returned by the server decides what is shown.
            OutlinedButton(
                onClick = {
                    save(plates + newPlate.trim())
                    newPlate = ""
                },
                enabled = !busy && newPlate.isNotBlank(),
            ) { Text("Dodaj") }
        }

        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LabelInfo(
                title = "Tablica przy przejazdach także przy jednym aucie",
                info = "Przy kilku autach tablica rejestracyjna jest przy każdym przejeździe " +
                    "(bez względu na tę opcję), żeby było widać, którym autem jechałeś. " +
                    "Przy jednym aucie domyślnie jej nie ma – włącz, jeśli chcesz ją " +
                    "widzieć zawsze.",
                modifier = Modifier.weight(1f),
            )
            // This switch is local only: every toggle writes Prefs right away and contacts no
            // server.
            Switch(checked = platesAlways, onCheckedChange = {
                platesAlways = it
                prefs.platesAlways = it
            })
        }

        // dni wolne – przejazdy prywatne (ustawienie konta)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LabelInfo(
                title = "Dni wolne – przejazdy prywatne",
                info = "Przejazd zaczęty w sobotę, niedzielę albo święto dostaje rodzaj " +
                    "prywatny, także autem służbowym. W dni robocze – służbowy " +
                    "(auto prywatne zawsze prywatny). Rodzaj zmienisz przy przejeździe jak dotąd.",
                modifier = Modifier.weight(1f),
            )
            // The switch flips before the server call as an optimistic update. runCatching inside
            // the IO block turns any exception into a failed Result, and a failure sets the switch
            // back to !checked. It is disabled while a plate save is running.
            Switch(
                checked = offdayPrivate,
                onCheckedChange = { checked ->
                    offdayPrivate = checked
                    scope.launch {
                        withContext(Dispatchers.IO) { runCatching { Remote.setOffdayPrivate(context, checked) } }
                            .onFailure { offdayPrivate = !checked }
                    }
                },
                enabled = !busy,
            )
        }

        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LabelInfo(
                title = "Wieczorem – pytaj „Prywatny?”",
                info = "Po służbowym przejeździe zaczętym między 19:00 a 5:00 w dzień " +
                    "roboczy przychodzi powiadomienie z przyciskami Prywatny / Służbowy – " +
                    "żeby jazda po pracy nie trafiła do kilometrówki służbowej i EPP.",
                modifier = Modifier.weight(1f),
            )
            // Stored locally in Prefs on every toggle, in the same way as platesAlways.
            Switch(checked = eveningHint, onCheckedChange = {
                eveningHint = it
                prefs.eveningHint = it
            })
        }

        // pytanie o stan licznika po przejeździe (off/home/each)
        var odoAsk by remember { mutableStateOf(OdoAsk.mode(context)) }
        // The chips below store one of three string keys, "off", "home" or "each", through OdoAsk.
        LabelInfo(
            title = "Pytaj o stan licznika",
            info = "Po przejeździe przychodzi powiadomienie „Stan licznika?” – wpisujesz " +
                "wprost w nim. Kilometrówka liczy od licznika (GPS służy tylko do porównania), " +
                "a wieczorny stan końcowy jest rannym stanem początkowym, więc wystarczy raz " +
                "dziennie: po powrocie do domu. Auta z odczytem z Home Assistanta tego nie " +
                "potrzebują.",
            modifier = Modifier.padding(top = 8.dp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip counts as selected when odoAsk equals its key. A tap updates the local state
            // and persists through OdoAsk.setMode at once, without the busy flag or a coroutine.
            listOf("off" to "Nie", "home" to "Po powrocie do domu", "each" to "Po każdym")
                .forEach { (value, label) ->
                    FilterChip(
                        selected = odoAsk == value,
                        onClick = {
                            odoAsk = value
                            OdoAsk.setMode(context, value)
                        },
                        label = { Text(label) },
                    )
                }
        }
    }
}

/**
 * Wybór aktywnego auta na ekranie głównym. Pokazuje się tylko przy kilku autach;
 * null, pusty albo pierwszy numer = auto główne (pusta wartość), inny numer = to auto.
 */
@Composable
fun VehicleChips(
    plates: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
) {
    // Nothing is drawn with zero plates or one plate, because there is nothing to choose.
    if (plates.size < 2) return
    val main = plates.first()
    // Turns every way of meaning the main vehicle into "". With plates [A, B], a selected value of
    // null, " " or "A" gives "", while "B" stays "B".
    val current = when {
        selected == null -> ""
        selected.isBlank() || selected == main -> ""
        else -> selected
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The first chip carries "" and the others carry their plate, so callers always get "" for
        // the main vehicle. Tapping the chip that is already selected does not call onSelect.
        plates.forEachIndexed { index, plate ->
            val value = if (index == 0) "" else plate
            FilterChip(
                selected = current == value,
                onClick = { if (current != value) onSelect(value) },
                label = { LicensePlate(plate, heightDp = 24.dp, modifier = Modifier.padding(vertical = 4.dp)) },
            )
        }
    }
}

/**
 * Wiersz przypisanego Bluetooth na liście edytora aut (klik otwiera wybór).
 * Kolor zależy od jasności tła motywu.
 */
@Composable
private fun BtRow(link: VehicleLink?, onClick: () -> Unit) {
    // One of two fixed colours is chosen by background luminance: below 0.5 counts as a dark
    // theme.
    val tone = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) {
        Color(0xFF5AA9FF)
    } else {
        Color(0xFF1A66D2)
    }
    // The fill is stronger, at 0.20 alpha, when no link is set, so an unassigned row stands out; a
    // linked row uses 0.10. The border is 0.50 in both cases.
    Row(
        modifier = Modifier
            .padding(end = 8.dp, top = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tone.copy(alpha = if (link == null) 0.20f else 0.10f))
            .border(1.dp, tone.copy(alpha = 0.50f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BluetoothIcon(
            tint = tone,
            modifier = Modifier.size(20.dp),
        )
        // Uses a non-blank device name first, then the MAC, then the prompt; a link saved with an
        // empty name shows its MAC.
        val label = link?.name?.takeIf { it.isNotBlank() } ?: link?.mac ?: "Wybierz Bluetooth auta"
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = tone,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The category pill appears only when a link exists.
        link?.let { CategoryPill(it.category) }
        Icon(
            Icons.Filled.Edit,
            contentDescription = "Zmień Bluetooth",
            modifier = Modifier.size(18.dp),
            tint = tone,
        )
    }
}

/**
 * Wybór Bluetooth dla auta + rodzaju jazd. Źródło prawdy to urządzenia
 * sparowane z telefonem (brak uprawnienia = brak listy).
 */
@Composable
private fun VehicleBtDialog(
    plate: String,
    current: VehicleLink?,
    onDismiss: () -> Unit,
    onSave: (VehicleLink?) -> Unit,
) {
    val context = LocalContext.current
    // The paired devices are read once each time the dialog opens. A device paired while the
    // dialog is open shows up only after it is reopened.
    val devices = remember { bondedDevices(context) }
    // Starts from the saved MAC. While it is null the Save button stays disabled.
    var mac by remember { mutableStateOf(current?.mac) }
    // Without an existing link the category defaults to "business".
    var category by remember { mutableStateOf(current?.category ?: "business") }

    // Save looks up the chosen MAC in devices, ignoring case, to get its name. If the device is no
    // longer paired, it keeps the old link's name, or uses an empty string. It then builds a new
    // VehicleLink from the MAC, that name and the chosen category.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${formatPlate(plate)} – Bluetooth") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Urządzenie Bluetooth tego auta:",
                    style = MaterialTheme.typography.labelMedium)
                // The warning covers both causes, because bondedDevices returns an empty list for
                // a missing permission and for having no paired devices.
                if (devices.isEmpty()) {
                    Text(
                        "Brak sparowanych urządzeń albo brak uprawnienia Bluetooth " +
                            "(Ustawienia → Uprawnienia aplikacji).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Caps the device list at 260 dp and scrolls it, so a long pairing list does not
                // push the category chips out of the dialog.
                Column(
                    modifier = Modifier
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Tapping a row and tapping its radio button both set the same mac.
                    devices.forEach { (name, address) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { mac = address },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The comparison ignores case, so a stored MAC in different letter
                            // case from the system's still shows as selected.
                            RadioButton(
                                selected = mac.equals(address, ignoreCase = true),
                                onClick = { mac = address },
                            )
                            Text(name, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
                Text("Przejazdy tym autem są:",
                    style = MaterialTheme.typography.labelMedium)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only two category strings are written from here: "business" and "private".
                    FilterChip(
                        selected = category == "business",
                        onClick = { category = "business" },
                        label = { Text("służbowy") },
                    )
                    FilterChip(
                        selected = category == "private",
                        onClick = { category = "private" },
                        label = { Text("prywatny") },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val address = mac ?: return@TextButton
                    val deviceName = devices.firstOrNull { it.second.equals(address, true) }?.first
                    onSave(VehicleLink(address, deviceName ?: current?.name.orEmpty(), category))
                },
                enabled = mac != null,
            ) { Text("Zapisz") }
        },
        dismissButton = {
            Row {
                // "Usuń przypisanie" appears only for an existing link. onSave(null) makes
                // VehiclesEditor remove the plate from links.
                if (current != null) {
                    TextButton(onClick = { onSave(null) }) { Text("Usuń przypisanie") }
                }
                TextButton(onClick = onDismiss) { Text("Anuluj") }
            }
        },
    )
}

/** Ikona Bluetooth w wierszu przypisania. */
@Composable
private fun BluetoothIcon(tint: Color, modifier: Modifier = Modifier) {
    // The icon is decorative, so contentDescription is null; the row's text carries the meaning.
    Icon(Icons.Filled.Bluetooth, contentDescription = null, modifier = modifier, tint = tint)
}

/** Znaczek rodzaju jazd przypisanych do auta (służbowy / prywatny). */
@Composable
private fun CategoryPill(category: String) {
    // Only "private" gets the tertiary colour; any other string, "business" included, uses
    // primary.
    val tone = if (category == "private") MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary
    Text(
        categoryName(category).lowercase(),
        modifier = Modifier.clip(RoundedCornerShape(50)).background(tone.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = tone,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Urządzenia sparowane z telefonem jako (nazwa, adres); bez uprawnienia albo adaptera – pusta lista. */
@SuppressLint("MissingPermission")
private fun bondedDevices(ctx: Context): List<Pair<String, String>> {
    // From API 31 on, reading paired devices needs BLUETOOTH_CONNECT, and without it the result is
    // empty. Below 31 no runtime check is made here.
    if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
        != PackageManager.PERMISSION_GRANTED) return emptyList()
    // A device with no BluetoothManager or no adapter yields an empty list.
    val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
    // Any exception from reading the paired devices turns into an empty list. A device without a
    // name shows its address, and the list is sorted by lower-cased display name, so "audi" comes
    // before "BMW".
    return runCatching { adapter.bondedDevices.orEmpty().map { (it.name ?: it.address) to it.address } }
        .getOrDefault(emptyList()).sortedBy { it.first.lowercase() }
}
