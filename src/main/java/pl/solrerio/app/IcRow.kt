/*
 * Row layouts that put a leading element, taking `icon`, before a column holding a title and
 * content. A fixed 10 dp gap separates them, and the column takes the remaining width through
 * weight(1f). The rows differ in the title style and in whether the title may be absent.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Wiersz z ikoną, podpisem i treścią pod nim. */
@Composable
fun IcRow(icon: Any, title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Top alignment keeps the leading element at the top of the first line when the content below
    // the title grows.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The 2 dp top padding moves the leading element down slightly within the top-aligned row.
        Ic(icon, 20.dp, modifier = Modifier.padding(top = 2.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
    }
}

/** Wiersz z ikoną i złożoną treścią (kolumną); [title] opcjonalny. */
@Composable
fun IcCompositeRow(icon: Any, title: String?, content: @Composable ColumnScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Ic(icon, 20.dp, modifier = Modifier.padding(top = 2.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // A null title skips the label, so content starts at the top of the column. Unlike
            // IcRow, the label keeps the default text color.
            title?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
            content()
        }
    }
}

/** Nagłówek rozwijanego wiersza: ikona obracana jak [ExpandArrow] i tytuł w kolorze akcentu. */
@Composable
fun IcAccentHeaderRow(icon: Any, title: String, placeId: Int, expanded: Boolean, titleStyle: TextStyle, height: Dp) {
    // The row has a fixed `height`, and its children are centered vertically within it.
    Row(Modifier.fillMaxWidth().height(height), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the title absorb all space left by the arrow. maxLines = 1 cuts a long
        // title to a single line.
        Text(title, Modifier.weight(1f), style = titleStyle, fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary, maxLines = 1)
        ExpandArrow(expanded)
    }
}

/** Ikona z opisem dla czytnika ekranu. */
@Composable
fun Ico(icon: Any, contentDescription: String) = Ic(icon, 22.dp, contentDescription = contentDescription)
