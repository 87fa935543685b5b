/*
 * Builds a compact EU-style licence plate badge in Jetpack Compose. The plate number passes
 * through formatPlate, and the result is used both for the visible text and the accessibility
 * description. LicensePlate derives every dimension, font size and stroke from the single heightDp
 * value, so the whole plate scales together. The private EuStars draws the ring of yellow dots
 * inside the blue strip.
 */
package pl.solrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Normalises a plate number: upper-cased, all whitespace removed, and a space inserted
 *  after the leading letter group (2 or 3 letters) when something follows it. */
fun formatPlate(raw: String): String {
    // For example, " kr 12345 " becomes "KR12345" and yields the letter group "KR".
    val clean = raw.uppercase().filterNot { it.isWhitespace() }
    val letters = clean.takeWhile { it in 'A'..'Z' }
    val group = when {
        letters.length >= 3 -> 3
        letters.length == 2 -> 2
        // A single letter followed by a digit is grouped with that digit, so "W1234" gives "W1
        // 234".
        letters.length == 1 && clean.length > 2 && clean[1].isDigit() -> 2
        else -> return clean          // no recognisable letter prefix
    }
    // A bare prefix gets no trailing space: "AB" stays "AB", while "KR12345" becomes "KR 12345".
    return if (clean.length > group) "${clean.substring(0, group)} ${clean.substring(group)}" else clean
}

private val PlateBlue  = Color(0xFF003399)   // side strip
private val PlateYellow = Color(0xFFFFCC00)  // stars

/** EU-style registration plate: a thin black frame around white, blue strip on the
 *  left with 12 yellow stars + "PL", then the formatted plate number. */
@Composable
fun LicensePlate(plate: String, modifier: Modifier = Modifier, heightDp: Dp = 30.dp) {
    // Converting Dp to sp through the density keeps the text sized to the plate height rather than
    // to the user's font scale.
    val dens = LocalDensity.current
    val shape = RoundedCornerShape(heightDp * 0.16f)
    // Clipping comes before the background so the white fill follows the rounded corners. The
    // padding equals the border width so the content sits inside the frame. At 30dp the frame is
    // 1.8dp, and coerceAtLeast keeps it at 1dp or more on small plates.
    Row(
        modifier
            .height(heightDp)
            .clip(shape)
            .background(Color.White)
            .border((heightDp * 0.06f).coerceAtLeast(1.dp), Color.Black, shape)
            .padding((heightDp * 0.06f).coerceAtLeast(1.dp))
            .semantics { contentDescription = "tablica ${formatPlate(plate)}" },   // accessibility name
        verticalAlignment = Alignment.CenterVertically
    ) {
        // At 30dp the strip is 13.2dp wide. SpaceBetween pushes the stars to the top and "PL" to
        // the bottom.
        Column(
            Modifier.fillMaxHeight().width(heightDp * 0.44f)
                .clip(RoundedCornerShape(topStart = heightDp * .1f, bottomStart = heightDp * .1f))
                .background(PlateBlue)
                .padding(vertical = heightDp * 0.08f),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            EuStars(Modifier.size(heightDp * 0.36f))
            Text(
                "PL", color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1,
                style = TextStyle(fontSize = with(dens) { (heightDp * 0.27f).toSp() },
                                  fontFamily = FontFamily.SansSerif,
                                  lineHeight = with(dens) { (heightDp * 0.27f).toSp() })
            )
        }
        // The number is bold, on a single line and never wrapped, so a long plate can be clipped
        // by the row.
        Text(
            formatPlate(plate),
            modifier = Modifier
                .padding(horizontal = heightDp * 0.13f)
                .offset(y = (-heightDp) * 0.05f),    // lift the text slightly
            color = Color.Black,
            softWrap = false,
            maxLines = 1,
            // Font size and line height at 84% of plate height, with a slight horizontal squeeze.
            style = TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize   = with(dens) { (heightDp * 0.84f).toSp() },
                fontWeight = FontWeight.Bold,
                textGeometricTransform =
                    androidx.compose.ui.text.style.TextGeometricTransform(scaleX = .84f, skewX = 0f),
                lineHeight = with(dens) { (heightDp * 0.84f).toSp() }
            )
        )
    }
}

@Composable
private fun EuStars(modifier: Modifier) {
    Canvas(modifier) {
        // Both radii scale with the smaller canvas side. A 30dp plate gives a 10.8dp canvas, a
        // ring radius of 4.32dp and dots of about 0.76dp. Dot i sits at 30·i degrees, starting at
        // the top, since cos 0 = 1 places it at center minus r, and the dots run clockwise.
        val r = minOf(size.width, size.height) * 0.40f   // ring radius
        val s = minOf(size.width, size.height) * 0.07f   // star dot radius
        for (i in 0 until 12) {
            val a = Math.toRadians(i * 30.0)
            val cx = size.width / 2 + r * kotlin.math.sin(a).toFloat()
            val cy = size.height / 2 - r * kotlin.math.cos(a).toFloat()
            drawCircle(PlateYellow, radius = s, center = Offset(cx, cy))
        }
    }
}
