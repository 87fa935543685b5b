package pl.solrerio.app

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/** Tekst z wyróżnieniami `**pogrubienie**` (markdown); niesparowane `**` zostaje jak jest. */
fun boldMd(text: String): AnnotatedString = buildAnnotatedString {
    val parts = text.split("**")
    parts.forEachIndexed { i, s ->
        when {
            i % 2 == 0 -> append(s)
            i == parts.lastIndex -> append("**$s")
            else -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(s) }
        }
    }
}
