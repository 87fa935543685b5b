/*
 * Renders one changelog line in a lazy list as light Markdown. Lines starting with "## " or "### "
 * become headings. Any other line becomes body text, where "- " turns into a "• " bullet and each
 * two leading spaces add 12 dp of indent.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ChangelogEntry(items: List<String>, index: Int) {
    val trimmed = items[index].trimStart()
    // Leading whitespace is counted in pairs, so five spaces give depth 2 and 24 dp of padding.
    val depth = (items[index].length - trimmed.length) / 2
    when {
        items[index].startsWith("## ") ->
            Text(
                items[index].removePrefix("## "), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 10.dp),
            )

        // The heading checks use the untrimmed line, so an indented "## " falls through to body
        // text.
        items[index].startsWith("### ") ->
            Text(
                items[index].removePrefix("### "), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )

        else -> {
            val isBullet = trimmed.startsWith("- ")
            Text(
                boldMd((if (isBullet) "• " else "") + trimmed.removePrefix("- ")),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = (depth * 12).dp),
            )
        }
    }
}
