/*
 * Provides the Compose screen for managing map place categories and the colors of the built-in
 * kinds, plus the color helpers it and the map rely on. hexColor turns stored hex strings into
 * Colors, and placeColor applies it to a place's own color or its kind default.
 * PlaceCategoriesContent holds all screen state: it loads categories and kind colors on the IO
 * dispatcher whenever its reload counter changes. Every save or delete goes through its local run
 * helper, which does the work on IO, shows a Toast and bumps that counter so the data is fetched
 * again. ColorSwatches is the palette picker used by both edit dialogs, CatRow draws each list
 * row, and plMiejsce picks the Polish noun form for a place count.
 */
package pl.solrerio.app

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Domyślne kolory rodzajów lokalizacji. */
val KIND_DEFAULT_COLORS = mapOf(
    "farm" to "#e0a400",
    "place" to "#7b61ff",
    "home" to "#2e7d32",
    "lodging" to "#00897b",
)

/** Paleta do wyboru koloru (kropki w selektorze). */
val PLACE_PALETTE = listOf(
    "#e53935", "#fb8c00", "#e0a400", "#7cb342", "#2e7d32", "#00897b",
    "#039be5", "#1e88e5", "#3949ab", "#7b61ff", "#d81b60", "#6d4c41",
    "#546e7a",
)

/** Parsuje kolor hex na Color; przy błędzie zwraca fallback. */
fun hexColor(s: String?, fallback: Color = Color(0xFF7B61FF)): Color = runCatching {
    // A null input makes s!! throw and a malformed string makes parseColor throw; runCatching
    // turns both into the fallback. For example, " #e0a400 " parses after trimming, while "abc" or
    // null yields the default violet.
    Color(android.graphics.Color.parseColor(s!!.trim()))
}.getOrDefault(fallback)

/** Kolor pinezki/obrysu lokalizacji na mapie (własny kolor, inaczej kolor rodzaju). */
fun placeColor(p: UserPlace): Color {
    // A blank own color, whether empty or whitespace, falls back to the kind's default, and an
    // unknown kind falls back to violet. For example, kind "home" with color "" gives "#2e7d32".
    val hex = p.color.ifBlank { KIND_DEFAULT_COLORS[p.kind] ?: "#7b61ff" }
    return hexColor(hex)
}

// --- Picker koloru (paleta) ---

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColorSwatches(
    selected: String,
    onPick: (String) -> Unit,
    /** Podpis dla opcji „bez koloru”; null = tylko paleta. */
    label: String? = null,
) {
    // Lets the 30 dp circles wrap onto several lines when the dialog is narrow.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The optional chip counts as selected whenever the current value is blank, and picking it
        // sends "", which means no own color.
        if (label != null) {
            FilterChip(
                selected = selected.isBlank(),
                onClick = { onPick("") },
                label = { Text(label) },
            )
        }
        PLACE_PALETTE.forEach { hex ->
            val active = selected.equals(hex, ignoreCase = true)
            // The active swatch is matched case-insensitively, so "#E53935" still highlights
            // "#e53935". It gets a thick onSurface ring, while the others get a faint 1 dp
            // outline.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(hexColor(hex))
                    .border(
                        if (active) BorderStroke(3.dp, MaterialTheme.colorScheme.onSurface)
                        else BorderStroke(1.dp, Color(0x33000000)),
                        CircleShape,
                    )
                    .clickable { onPick(hex) },
                contentAlignment = Alignment.Center,
            ) {
                // A white check mark drawn on top of the color as a second cue for the selected
                // swatch.
                if (active) Text("✓", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// --- Sekcja zarządzania kategoriami (wbudowane + własne) ---

@Composable
fun PlaceCategoriesContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This counter is the LaunchedEffect key, so incrementing it triggers a fresh load.
    var reload by remember { mutableIntStateOf(0) }
    // null means the list is not loaded yet, and the spinner below depends on it.
    var cats by remember { mutableStateOf<List<PlaceCategory>?>(null) }
    // Holds the built-in defaults until the first successful load replaces them.
    var kinds by remember { mutableStateOf(KIND_DEFAULT_COLORS) }
    var error by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<PlaceCategory?>(null) }
    var editingKind by remember { mutableStateOf<String?>(null) }

    // Restarts whenever reload changes. loadCategories returns a pair that is split into the
    // category list and the kind-color map. On failure the previous data stays and only the error
    // text is set.
    LaunchedEffect(reload) {
        withContext(Dispatchers.IO) { runCatching { loadCategories(context) } }
            .onSuccess { (list, k) -> cats = list; kinds = k; error = null }
            .onFailure { error = it.message }
    }

    // Every write goes through this helper. The block runs on IO, the Toast then shows either msg
    // or the failure message, and reload is bumped in both cases.
    fun run(msg: String, block: suspend () -> Unit) {
        scope.launch {
            val r = withContext(Dispatchers.IO) { runCatching { block() } }
            Toast.makeText(
                context,
                if (r.isSuccess) msg else "Nie udało się: " + r.exceptionOrNull()?.message,
                Toast.LENGTH_SHORT,
            ).show()
            // Also runs after a failed write, so the screen always shows whatever was actually
            // stored.
            reload++
        }
    }

    Text(
        "Kolor pinezki i obrysu na mapie: własny kolor lokalizacji (edycja lokalizacji) " +
            "→ kolor kategorii → kolor rodzaju.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Shown above the list. After a failed first load it is the only feedback, because the spinner
    // is then hidden.
    error?.let {
        Text(
            "Nie udało się pobrać: $it",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Kolory rodzajów (wbudowane) — edytowalne.
    listOf("farm", "place").forEach { kind ->
        CatRow(
            color = hexColor(kinds[kind]),
            name = placeKindName(kind),
            subtitle = "wbudowana · " +
                if (kinds[kind] != KIND_DEFAULT_COLORS[kind]) "własny kolor" else "kolor domyślny",
            onClick = { editingKind = kind },
        )
    }

    // Holds the category waiting for delete confirmation from the row's trash icon, and null means
    // no dialog.
    var deleting by remember { mutableStateOf<PlaceCategory?>(null) }

    val list = cats
    when {
        // The spinner shows only while nothing is loaded and no error is known.
        list == null -> if (error == null) CircularProgressIndicator(Modifier.size(24.dp))
        else -> {
            if (list.isEmpty()) Text(
                "Własne kategorie: np. „Trafostacje”, „Magazyny”, „Do serwisu”.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
            // Builds the subtitle from kind, usage count and ownership, for example kind "farm",
            // places 3 and mine false give "jak Obiekt · 3 miejsca · od " plus the owner. The
            // trash icon appears only when canDelete is true, and tapping opens the editor only
            // for the user's own categories.
            list.forEach { c ->
                CatRow(
                    color = hexColor(c.color),
                    name = c.name,
                    subtitle = (if (c.kind == "farm") "jak Obiekt" else "jak POI") +
                        " · " + (if (c.places == 0) "nieużywana" else "${c.places} ${plMiejsce(c.places)}") +
                        (if (c.mine) "" else " · od ${c.owner}"),
                    onDelete = if (c.canDelete) ({ deleting = c }) else null,
                    onClick = { if (c.mine) editing = c },
                )
            }
        }
    }

    // Usunięcie — ostrzeżenie (miejsca tracą kategorię, zostaje kolor rodzaju).
    deleting?.let { c ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Usunąć „${c.name}”?") },
            text = {
                Text(if (c.places == 0) "Kategoria nie jest używana."
                else "${c.places} ${plMiejsce(c.places)} zostanie bez kategorii (kolor – z rodzaju).")
            },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    run("Usunięto kategorię") { deleteCategory(context, c) }
                }) { Text("Usuń") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Anuluj") } },
        )
    }

    // id 0 marks a new category. The dialog title and the success message test for it, and it
    // starts with the first palette color.
    OutlinedButton(onClick = { editing = PlaceCategory(0, "", PLACE_PALETTE.first(), 0) }) {
        Text("+ Dodaj kategorię")
    }

    // Dodaj / edytuj własną kategorię.
    editing?.let { c ->
        CategoryDialog(
            category = c,
            onDismiss = { editing = null },
            onConfirm = { name, color, kind ->
                editing = null
                run(if (c.id == 0) "Dodano kategorię" else "Zapisano") {
                    // Passes the original category along with the edited name, color and kind.
                    saveCategory(c, context, name, color, kind)
                }
            },
            onDelete = if (c.id == 0) null else ({
                // Clears editing first so the dialog closes at once, before the background delete
                // finishes.
                editing = null
                run("Usunięto kategorię") { deleteCategory(context, c) }
            }),
        )
    }

    // Edycja koloru rodzaju wbudowanego (farm/place).
    editingKind?.let { kind ->
        var hex by remember(kind) { mutableStateOf(kinds[kind] ?: "") }
        // hex is a draft keyed by kind and starts from the loaded color. It is stored only when
        // "Zapisz" is pressed, and dismissing the dialog throws it away.
        AlertDialog(
            onDismissRequest = { editingKind = null },
            title = { Text("Kolor: ${placeKindName(kind)}") },
            text = { ColorSwatches(selected = hex, onPick = { hex = it }) },
            confirmButton = {
                TextButton(onClick = {
                    editingKind = null
                    run("Zapisano") { saveKindColor(context, kind, hex) }
                }) { Text("Zapisz") }
            },
            dismissButton = {
                Row {
                    // Closes the dialog, then asks resetKindColor to restore the default, and the
                    // reload afterwards shows the new color.
                    TextButton(onClick = {
                        editingKind = null
                        run("Przywrócono domyślny") { resetKindColor(context, kind) }
                    }) { Text("Domyślny") }
                    TextButton(onClick = { editingKind = null }) { Text("Anuluj") }
                }
            },
        )
    }
}

/**
 * Draws one clickable row: a 20 dp color dot, name and subtitle, a pencil mark and either a delete
 * button or an equal-width blank. The row's onClick covers the whole row, pencil included.
 */
@Composable
private fun CatRow(
    color: Color,
    name: String,
    subtitle: String,
    onDelete: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(color),
        )
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyLarge)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Decorative only: clicks are handled by the row itself.
        Text("✎", Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.primary)
        if (onDelete != null) {
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = "Usuń $name",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Takes the space of the missing delete button so the pencils of rows with and without
            // one line up.
            Spacer(Modifier.size(48.dp))
        }
    }
}

/** Dialog dodaj/edytuj własną kategorię: nazwa + rodzaj (farm/place) + paleta koloru. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryDialog(
    category: PlaceCategory,
    onDismiss: () -> Unit,
    onConfirm: (name: String, color: String, kind: String) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // The draft fields start from the passed category and are handed to onConfirm only on save.
    var name by remember { mutableStateOf(category.name) }
    var kind by remember { mutableStateOf(category.kind) }
    var color by remember { mutableStateOf(category.color) }
    var confirmDelete by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (category.id == 0) "Nowa kategoria" else "Kategoria") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // take(40) caps the name at 40 characters, including pasted text.
                OutlinedTextField(
                    value = name, onValueChange = { name = it.take(40) },
                    label = { Text("Nazwa") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // Rodzaj kategorii: farm albo place.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = kind == "farm", onClick = { kind = "farm" },
                        label = { Text("Obiekt") },
                    )
                    // Any kind other than "farm" shows as "Miejsce", but the value changes only
                    // when a chip is tapped.
                    FilterChip(
                        selected = kind != "farm", onClick = { kind = "place" },
                        label = { Text("Miejsce") },
                    )
                }
                // No label is passed, so there is no "no color" chip and a category always keeps a
                // palette color.
                ColorSwatches(selected = color, onPick = { color = it })
                if (onDelete != null) {
                    // Deletion takes two taps: the first only switches the button to the red
                    // confirmation.
                    if (!confirmDelete) {
                        TextButton(onClick = { confirmDelete = true }) { Text("Usuń kategorię") }
                    } else {
                        TextButton(onClick = onDelete) {
                            Text("Na pewno usunąć?", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim(), color, kind) }, enabled = name.isNotBlank()) {
                // The save button is disabled for blank names, and the name is trimmed before
                // onConfirm.
                Text("Zapisz")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
        properties = formDialog,
    )
}

/**
 * Polish plural of "miejsce": 1 gives "miejsce", 2 to 4, 22 and 103 give "miejsca", and 0, 5, 12
 * to 14 and 111 give "miejsc".
 */
fun plMiejsce(n: Int): String = when {
    n == 1 -> "miejsce"
    // Teen values are excluded, so 12 and 112 fall to "miejsc" even though their last digit is 2.
    n % 10 in 2..4 && n % 100 !in 12..14 -> "miejsca"
    else -> "miejsc"
}
