package pl.solrerio.app

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import kotlin.math.PI
import kotlin.math.sin

// --- napisy sagi -------------------------------------------------------------
const val SAGA_PL      = "Błękitnooki pozdrawia was – owocnej podróży!"
const val SAGA_RUNES   = "\u16d2\u16da\u16c5\u16c5\u16a2\u16b4\u16e6\u16eb\u16bc\u16c5\u16c1\u16da\u16cb\u16c5\u16b1\u16eb\u16a2\u16a6\u16b1\u16ec\u16b4\u16a2\u16a6\u16c5\u16eb\u16a0\u16c1\u16b1\u16a6"
const val SAGA_TRANSLIT = "blaaukR · hailsar · uþer : kuþea · firþ"

// Dwie linie napisów: słowa polskiego tekstu sagi podzielone na linie.
val SAGA_SUBS: List<List<String>> = listOf(
    listOf("Błękitnooki", "pozdrawia", "was –"),
    listOf("owocnej", "podróży!"),
)

// linie run rozdzielone znakiem ᛬ (U+16EC)
val SAGA_LINE1: String = SAGA_RUNES.substringBefore('\u16ec')
/**
 * If ᛬ were absent, both substring calls would return the whole string.
 */
val SAGA_LINE2: String = SAGA_RUNES.substringAfter('\u16ec')

// ile słów run jest w całości widocznych, gdy pokazano `shown` pierwszych
// znaków (separatory ᛫ i ᛬ nie są słowami; słowo liczy się po ostatniej runie).
fun sagaWordsDone(shown: Int): Int {
    var done = 0
    // A word is counted once `shown` passes its last rune. For example, a word ending at index 4
    // counts from shown = 5. If shown ≤ 0, the result is 0.
    SAGA_RUNES.forEachIndexed { idx, ch ->
        val wordEnd = idx == SAGA_RUNES.lastIndex || SAGA_RUNES[idx + 1] in "\u16eb\u16ec"
        if (ch !in "\u16eb\u16ec" && wordEnd && shown > idx) done++
    }
    return done
}

// napisy: pierwsze `shown` słów widoczne, reszta przezroczysta (zachowuje
// swoje miejsce w linii, więc tekst nie przeskakuje)
@Composable
fun SagaSubtitle(modifier: Modifier, words: List<String>, shown: Int) {
    val annotated = buildAnnotatedString {
        words.forEachIndexed { i, w ->
            if (i > 0) append(' ')
            // Hidden words still take up space. Their shadow is also made transparent, because the
            // TextStyle shadow would otherwise draw under an invisible word.
            if (i < shown) append(w) else {
                val s = pushStyle(
                    SpanStyle(
                        color = Color.Transparent,
                        shadow = Shadow(color = Color.Transparent),
                    )
                )
                // try/finally keeps the style stack balanced even if append throws.
                try { append(w) } finally { pop(s) }
            }
        }
    }
    Text(
        annotated, modifier,
        // biel z cieniem, czytelna na każdym tle
        color = Color.White,
        fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = TextStyle(
            shadow = Shadow(Color.Black, Offset(0f, 2f), blurRadius = 6f)
        )
    )
}

// ================= zorza polarna =============================================
// Warstwy falujących kolumn światła mieszane trybem "Screen";
// `strength` skaluje jasność (0 lub mniej = nic nie rysujemy).
@Composable
fun AuroraCurtains(modifier: Modifier, strength: Float) {
    val t = rememberInfiniteTransition(label = "aurora")
    val ph by t.animateFloat(
        0f, 2 * PI.toFloat(),
        infiniteRepeatable(tween(14000, easing = LinearEasing), RepeatMode.Restart),
        label = "ph"
    )
    Canvas(modifier) {
        if (strength <= 0f) return@Canvas
        val w = size.width; val h = size.height
        data class Layer(val col: Color, val yFrac: Float, val shift: Float)
        val layers = listOf(
            Layer(Color(0xFF3CF0A0), 0.18f, 0f),
            Layer(Color(0xFF46FFB4), 0.30f, 1.7f),
            Layer(Color(0xFF7B5CFF), 0.24f, 3.1f),
            Layer(Color(0xFF2AD8C8), 0.40f, 4.4f),
        )
        layers.forEach { layer ->
            val cols = 28
            for (i in 0 until cols) {
                val fi = i.toFloat()
                // fala po szerokości: górna krawędź kolumny faluje w czasie
                val wave = sin(ph + layer.shift + 0.38f * fi) * 0.06f +
                           sin(ph * 0.6f + 2 * layer.shift + 0.17f * fi) * 0.04f
                // The two waves move the top edge by at most ±0.10 of the height.
                val top = h * (layer.yFrac + wave)
                // Band height stays between 0.14 and 0.30 of the height.
                val bandH = (sin(ph * 1.3f + fi * 0.5f + layer.shift) * 0.08f + 0.22f) * h
                // The sine term maps to 0.1..0.2, then it is scaled by strength; the top stop is
                // 1.6 times that.
                val alpha = ((sin(ph * 2f + fi * 0.9f + layer.shift) * 0.5f + 0.5f) * 0.1f + 0.1f) * strength
                val cTop = (layer.col).copy(alpha = alpha * 1.6f)
                val colW = w / cols
                Brush.verticalGradient(
                    listOf(cTop, layer.col.copy(alpha = alpha), Color.Transparent),
                    startY = top, endY = top + bandH
                ).let {
                    drawRect(
                        brush = it,
                        topLeft = Offset(w * fi / (cols - 1f) - colW, top),
                        size = Size(colW * 2.2f, bandH),
                        blendMode = BlendMode.Screen
                    )
                }
            }
        }
    }
}

// Pasek run: `shown` = ile znaków `text` od lewej jest widocznych.
// Ostatnia pokazana runa po pojawieniu się rośnie i żarzy, po czym wygasa.
// Glify rysowane krojem Noto Sans Runic z `res/font/`.
@Composable
fun RuneBand(modifier: Modifier, text: String, shown: Int) {
    val context = LocalContext.current
    // The font is loaded once and kept across recompositions.
    val runicTypeface = remember {
        ResourcesCompat.getFont(context, R.font.noto_sans_runic)
    }
    // żar nowo pokazanej runy: skok do 1 i wygaszanie do 0
    val sucked = remember { Animatable(0f) }
    LaunchedEffect(shown) {
        // A shown of 0 or beyond the text length triggers no glow. A new shown restarts the effect
        // and cancels any fade still running.
        if (shown in 1..text.length) {
            sucked.snapTo(1f)
            sucked.animateTo(0f, tween(520))
        }
    }
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val edge = Brush.horizontalGradient(
            0f to Color.Transparent,
            0.15f to Color(0xB3F1B552),
            0.85f to Color(0xB3F1B552),
            1f to Color.Transparent
        )
        // The lines are inset by half a pixel so the stroke stays on the canvas.
        drawLine(edge, Offset(0f, 0.5f), Offset(w, 0.5f), strokeWidth = 1.2f)
        drawLine(edge, Offset(0f, h - 0.5f), Offset(w, h - 0.5f), strokeWidth = 1.2f)

        val n = text.length
        val shownN = shown.coerceIn(0, n)
        // With nothing shown, only the two edge lines are drawn.
        if (shownN == 0) return@Canvas

        val nav = drawContext.canvas
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = runicTypeface
            textSize = h * 0.60f
        }
        // każda runa mierzona osobno; cała linia (także niepokazane runy)
        // wyśrodkowana w poziomie, więc pozycje się nie zmieniają
        val gap = paint.textSize * 0.08f
        val widths = ArrayList<Float>(n)
        for (ch in text) widths.add(paint.measureText(ch.toString()))
        // Here n ≥ 1 because shownN > 0. The width covers all n runes, so shown glyphs keep their
        // x.
        val lineW = widths.sum() + gap * (n - 1)
        var x = (w - lineW) / 2f
        val baseY = h / 2f + paint.textSize * 0.36f
        // złoty gradient od jasnego szczytu do bursztynu u podstawy glifu
        val amberShader = LinearGradient(
            0f, baseY - paint.textSize, 0f, baseY,
            intArrayOf(0xFFFFF1C2.toInt(), 0xFFF1B552.toInt(), 0xFFC06A1C.toInt()),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )
        for (i in 0 until shownN) {
            val ch = text[i].toString()
            // tylko ostatnia pokazana runa rośnie ze żarem
            val heat = if (i == shownN - 1) sucked.value else 0f
            val cx = x + widths[i] / 2f
            // Save/restore keeps the scale on this glyph only, so later glyphs are drawn unscaled.
            nav.nativeCanvas.save()
            if (heat > 0f) {
                // The pivot sits at baseY − 0.36·textSize, which is h/2, so the glyph grows about
                // the band's vertical centre.
                nav.nativeCanvas.scale(1f + 0.18f * heat, 1f + 0.18f * heat,
                    cx, baseY - paint.textSize * 0.36f)
            }
            // poświata: promień i krycie rosną ze żarem
            paint.shader = amberShader
            paint.color = 0xFFFFFFFF.toInt()
            paint.setShadowLayer(paint.textSize * (0.22f + 0.6f * heat),
                0f, 0f, (140 + 115 * heat).toInt() shl 24 or (0xFF shl 16) or ((140 + 60 * heat).toInt() shl 8) or 0x28)
            nav.nativeCanvas.drawText(ch, x, baseY, paint)
            if (heat > 0f) {
                // jasny rdzeń nad glifem, wygasający razem z żarem
                paint.shader = null
                paint.clearShadowLayer()
                // Core colour (255, 246, 216) with alpha heat·235, so at heat 1 it is nearly
                // opaque and at heat 0.5 it is 117.
                paint.color = (heat * 235).toInt() shl 24 or (255 shl 16) or (246 shl 8) or 216
                nav.nativeCanvas.drawText(ch, x, baseY, paint)
            }
            nav.nativeCanvas.restore()
            x += widths[i] + gap
        }
    }
}
