/*
 * Shows a dialog for picking an opaque RGB color, plus a row that displays a color and opens such
 * a picker. The dialog keeps three 0–255 channel states and a separate hex text state. Presets,
 * sliders and the hex field all write into those states. The preview and the preset selection ring
 * read the combined value `current`, and the confirm button hands that value to `onPick`.
 */
package pl.solrerio.app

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * ARGB literals with alpha FF are written as Longs; `toInt` keeps their low 32 bits, so each
 * becomes a negative Int. The ten entries are laid out as two rows of five.
 */
private val PRESETS: List<Int> = listOf(
    0xFF2A78D6L, 0xFF1C5CABL, 0xFF8E5BD0L, 0xFFD6336CL, 0xFFE34948L,
    0xFFE8710AL, 0xFFF0B400L, 0xFF1BAF7AL, 0xFF0E9AA7L, 0xFF5C5B57L
).map { it.toInt() }

@Composable
fun ColorPickerDialog(
    title: String,
    color: Int,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // Channels are taken from `color` only on first composition, because `remember` has no key,
    // and the input's alpha byte is dropped.
    var r by remember { mutableIntStateOf((color shr 16) and 0xFF) }
    var g by remember { mutableIntStateOf((color shr 8) and 0xFF) }
    var b by remember { mutableIntStateOf(color and 0xFF) }
    // Recomputed on every recomposition with alpha forced to FF, e.g. r=0x2A, g=0x78, b=0xD6 gives
    // 0xFF2A78D6.
    val current = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    // Kept apart from the channels so the text field can hold partial input that doesn't yet match
    // them.
    var hex by remember { mutableStateOf(rgbHex(color).uppercase()) }

    // Writes all three channels and the hex text together; used by preset taps and by complete hex
    // input.
    fun setFrom(c: Int) {
        r = (c shr 16) and 0xFF; g = (c shr 8) and 0xFF; b = c and 0xFF
        hex = rgbHex(c).uppercase()
    }

    // Cancel and outside dismissal call only `onDismiss`; `onPick` is reached only through the
    // confirm button.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = formDialog,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // podgląd
                Box(
                    modifier = Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFEFEEEA)),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(0.8f).height(6.dp).clip(RoundedCornerShape(3.dp))
                            .background(Color(current)),
                    )
                }
                // presety
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PRESETS.chunked(5).forEach { chunk ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            chunk.forEach { p ->
                                val sel = (p and 0xFFFFFF) == (current and 0xFFFFFF)
                                Box(
                                    modifier = Modifier.size(32.dp).clip(CircleShape)
                                        .background(Color(p))
                                        .border(if (sel) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                        .clickable { setFrom(p) },
                                )
                            }
                        }
                    }
                }
                // Each slider sets its own channel and rebuilds the hex text from the new value
                // `v` and the other two channels.
                ChannelSlider("R", r, Color(0xFFE34948)) { v ->
                    r = v; hex = rgbHex((0xFF shl 24) or (v shl 16) or (g shl 8) or b).uppercase()
                }
                ChannelSlider("G", g, Color(0xFF1BAF7A)) { v ->
                    g = v; hex = rgbHex((0xFF shl 24) or (r shl 16) or (v shl 8) or b).uppercase()
                }
                ChannelSlider("B", b, Color(0xFF2A78D6)) { v ->
                    b = v; hex = rgbHex((0xFF shl 24) or (r shl 16) or (g shl 8) or v).uppercase()
                }
                // Input is trimmed, a leading "#" is removed and the text is cut to six
                // characters, then shown uppercased even while incomplete. Channels change only
                // when all six characters parse as hex, e.g. "#1baf7a" becomes 0x1BAF7A, giving
                // channels 27, 175 and 122.
                OutlinedTextField(
                    value = hex,
                    onValueChange = { t ->
                        val h = t.trim().removePrefix("#").take(6)
                        hex = h.uppercase()
                        if (h.length == 6) h.toIntOrNull(16)?.let { c ->
                            setFrom(0xFF000000.toInt() or c); hex = h.uppercase()
                        }
                    },
                    label = { Text("Hex") },
                    prefix = { Text("#") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = { TextButton(onClick = { onPick(current) }) { Text(R.s.ok) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(R.s.cancel) } },
    )
}

@Composable
private fun ChannelSlider(label: String, value: Int, color: Color, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(20.dp))
        // The float is truncated by `toInt`, so 254.9 becomes 254; the 0–255 range keeps each
        // value within one byte.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.toInt()) },
            valueRange = 0f..255f,
            colors = SliderDefaults.colors(thumbColor = color, activeTrackColor = color),
            modifier = Modifier.weight(1f),
        )
        // A fixed width means the slider's weighted share of the row stays the same whether the
        // value has one digit or three.
        Text(value.toString(), style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(36.dp))
    }
}

/** Wiersz: kolorowe kółko, nazwa, kod hex i przycisk zmiany. */
@Composable
fun ColorRow(label: String, color: Int, onClick: () -> Unit) {
    // Tapping anywhere on the row and tapping the button both call the same `onClick`.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(24.dp).clip(CircleShape)
                .background(Color(color)),
        )
        Text(label, modifier = Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.bodyMedium)
        // The code is written with a leading "#" and uppercase letters, matching the dialog's hex
        // field.
        Text("#${rgbHex(color).uppercase()}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = onClick) { Text(R.s.colorPick) }
    }
}
