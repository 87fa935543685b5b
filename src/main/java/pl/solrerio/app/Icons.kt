/*
 * Compose helpers for drawing icons from either an ImageVector or a drawable resource id, plus a
 * row of dialog action buttons. icPainter turns the untyped icon into a Painter, and Ic, IcText
 * and IconLine all draw through it, so an icon of any other type fails during composition.
 * IconLine builds one annotated string in which each icon sits in an inline placeholder keyed by
 * its segment index, then hands that id map to Text. DialogActions keeps a two-step delete state,
 * so onDelete runs only on the second tap.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

/**
 * Picks the painter by runtime type: an ImageVector gets a remembered vector painter and an Int is
 * read as a drawable resource id. Anything else throws IllegalStateException while composing.
 */
@Composable
fun icPainter(icon: Any): Painter = when (icon) {
    is ImageVector -> rememberVectorPainter(icon)
    is Int -> painterResource(icon)
    else -> throw IllegalStateException("ikona: $icon")
}

@Composable
fun Ic(
    icon: Any,
    size: Dp = 18.dp,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    // With the default tint, the icon follows the content color of the surrounding composition
    // unless the caller passes a color.
    Icon(
        painter = icPainter(icon),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/** Wiersz ikona + ucięty tekst. */
@Composable
fun IcText(
    icon: Any,
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    weight: FontWeight? = null,
    iconSize: Dp = 18.dp,
    maxLines: Int = Int.MAX_VALUE,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // An explicit color tints both icon and text. Otherwise the icon takes LocalContentColor,
        // while Text resolves its own color from the style first.
        val tint = if (color != Color.Unspecified) color else LocalContentColor.current
        Ic(icon, size = iconSize, tint = tint)
        // With softWrap off and Ellipsis overflow, the label stays on one line and is cut with an
        // ellipsis when the row is narrow. maxLines only matters for explicit newlines.
        Text(
            text = text,
            color = color,
            fontWeight = weight,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            style = style,
        )
    }
}

/**
 * Jednoliniowe segmenty rozdzielone [separator]. Segment z ikoną rezerwuje
 * placeholder `[ikona 1.15em][wąska spacja]`; sam tekst segmentu stoi tuż
 * przy ikonie.
 */
@Composable
fun IconLine(
    parts: List<Seg>,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    separator: String = " · ",
    maxLines: Int = Int.MAX_VALUE,
) {
    // Follows the same order Text uses to pick its color (explicit color, then style color, then
    // content color), so inline icons match the text. For example, with color Unspecified and a
    // red style.color, the icons are red.
    val iconTint =
        when {
            color != Color.Unspecified -> color
            style.color != Color.Unspecified -> style.color
            else -> LocalContentColor.current
        }
    // This map is rebuilt on every composition. Its keys must match the ids passed to
    // appendInlineContent, or the placeholder renders empty.
    val inline = HashMap<String, InlineTextContent>()
    val txt =
        buildAnnotatedString {
            parts.forEachIndexed { i, seg ->
                if (i > 0) append(separator)
                val icon = seg.icon
                if (icon != null) {
                    // The id comes from the segment index, so ids stay unique even when two
                    // segments share an icon. Icons on segments 0 and 2 give "i0" and "i2".
                    val id = "i$i"
                    // The bullet is the alternate text recorded for this placeholder, not what is
                    // drawn in its place.
                    appendInlineContent(id, "•") // placeholder neutralny
                    append('\u2009') // wąska spacja — minimalny odstęp
                    // The placeholder is a 1.15em square, so it scales with the style's font size.
                    // TextCenter centers it on the text line.
                    inline[id] =
                        InlineTextContent(
                            Placeholder(
                                1.15.em,
                                1.15.em,
                                PlaceholderVerticalAlign.TextCenter,
                            ),
                        ) {
                            // The lambda captures this iteration's icon and the shared iconTint.
                            // Its content fills the placeholder's size.
                            Icon(
                                painter = icPainter(icon),
                                contentDescription = null,
                                tint = iconTint,
                            )
                        }
                }
                // The text is appended for every segment, even an empty one, so separators still
                // appear between segments.
                append(seg.text) // sam text przy ikonie
            }
        }
    // Passing the id map here is what swaps each placeholder for its icon composable.
    Text(
        text = txt,
        modifier = modifier,
        color = color,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        inlineContent = inline,
        style = style,
    )
}

/**
 * Wiersz akcji okna dialogowego — kompaktowe IconButtony.
 * Delete = kosz (pierwszy tap pyta o potwierdzenie),
 * Cancel = x, Save = check (wypełnione tło).
 */
@Composable
fun DialogActions(
    onSave: () -> Unit,
    onCancel: () -> Unit,
    canSave: Boolean = true,
    enabled: Boolean = true,
    // Nie-null → po lewej pojawia się kosz.
    onDelete: (() -> Unit)? = null,
    deleteDescription: String = "Usuń",
) {
    // Pierwszy tap w kosz przełącza na przycisk potwierdzenia.
    var confirming by remember { mutableStateOf(false) }
    // Wibracja per intencja: pierwszy tap kosza → długie naciśnięcie;
    // kasowanie → odrzucenie; zapis → potwierdzenie; anulowanie bez wibracji.
    val haptic = LocalHapticFeedback.current
    // The confirming flag is never reset here. Once armed, it stays armed until DialogActions
    // leaves composition and the remembered state is dropped.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (onDelete != null) {
            if (!confirming) {
                // The first tap only arms confirmation and never calls onDelete. remember keeps
                // the same lambda across recompositions while haptic is unchanged.
                IconButton(
                    onClick = remember(haptic) {
                        { haptic.performHapticFeedback(HapticFeedbackType.LongPress); confirming = true }
                    },
                    enabled = enabled,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = deleteDescription,
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            } else {
                // Keying remember on onDelete means a new callback from the caller produces a new
                // lambda, instead of the first one being kept.
                TextButton(
                    onClick = remember(onDelete, haptic) {
                        { haptic.performHapticFeedback(HapticFeedbackType.Reject); onDelete() }
                    },
                    enabled = enabled,
                ) { Text("Na pewno?") }
            }
        }
        // The weighted spacer takes all free width, pushing Cancel and Save to the right end while
        // delete stays at the left.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onCancel, enabled = enabled) {
            Icon(Icons.Filled.Close, contentDescription = "Anuluj")
        }
        // Save is clickable only when both canSave and enabled are true, whereas Cancel depends
        // only on enabled.
        FilledIconButton(
            onClick = remember(onSave, haptic) {
                { haptic.performHapticFeedback(HapticFeedbackType.Confirm); onSave() }
            },
            enabled = canSave && enabled,
        ) { Icon(Icons.Filled.Check, contentDescription = "Zapisz") }
    }
}
