package pl.solrerio.app

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp

// A label followed by its value in one row; `big` uses larger text for both.
@Composable
internal fun Stat(label: String, value: String, big: Boolean = false) {
    // Centering keeps label and value aligned, because their text sizes come from different
    // sources.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = if (big) 18.sp else 14.sp)
        // The leading space separates value from label, since the Row adds no spacing between
        // children.
        Text(" $value", style = if (big) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium)
    }
}
