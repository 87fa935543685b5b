/*
 * Keeps named light shades, dark shades and accents under string ids, and turns the three ids of
 * an AccountScheme into a Material ColorScheme by overriding the base scheme's color roles. An id
 * that is not in its map makes colorScheme return the base scheme unchanged. The set function
 * stores the choice in UiState and Prefs and turns off wallpaper colors when a scheme is chosen.
 * It then sends the scheme to Remote on a background thread.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** Pas jasny / pas ciemny / akcent. */
object Schemes {
    /** Odcienie paska (tło/karta/krawędź/najechanie). */
    data class Shade(val name: String, val bg: Color, val card: Color, val line: Color, val hover: Color)

    /** Akcent: przód/wypełnienie dla jasnego i ciemnego motywu + kontrastowy „tekst na akcencie". */
    data class Accent(val name: String, val light: Color, val onLight: Color, val dark: Color, val onDark: Color)

    /**
     * Keys here are the values expected in AccountScheme.light, and linkedMapOf keeps the declared
     * order when the map is iterated. Shade arguments run bg, card, line, hover.
     */
    val LIGHT = linkedMapOf(
        "white" to Shade("Biel", Color(0xFFF6F7F9), Color(0xFFFFFFFF), Color(0xFFE2E5EA), Color(0xFFF0F2F5)),
        "sand" to Shade("Piasek", Color(0xFFF2EDE3), Color(0xFFFFFCF5), Color(0xFFE3DAC8), Color(0xFFECE5D6)),
        "mist" to Shade("Mgła", Color(0xFFE9EFF4), Color(0xFFF8FBFD), Color(0xFFD3DDE6), Color(0xFFE1E9F0)),
        "ivory" to Shade("Kość słoniowa", Color(0xFFF7F5EE), Color(0xFFFFFEFA), Color(0xFFE6E1D3), Color(0xFFF0ECE1)),
        "pearl" to Shade("Perła", Color(0xFFEFF0F2), Color(0xFFFBFBFC), Color(0xFFDCDEE2), Color(0xFFE7E8EB)),
    )
    /**
     * Looked up with AccountScheme.dark, and only when the dark flag is true.
     */
    val DARK = linkedMapOf(
        "graphite" to Shade("Grafit", Color(0xFF14171B), Color(0xFF1E2227), Color(0xFF30353C), Color(0xFF262B31)),
        "navy" to Shade("Granat", Color(0xFF0B1A26), Color(0xFF122636), Color(0xFF264257), Color(0xFF183044)),
        "black" to Shade("Czerń", Color(0xFF000000), Color(0xFF101113), Color(0xFF2A2C30), Color(0xFF1A1B1E)),
        "anthracite" to Shade("Antracyt", Color(0xFF1A1A1C), Color(0xFF242427), Color(0xFF38383D), Color(0xFF2D2D31)),
        "forest" to Shade("Butelkowa zieleń", Color(0xFF0C1A15), Color(0xFF13251E), Color(0xFF264035), Color(0xFF1A3028)),
    )
    /**
     * Each entry gives a saturated light-theme color with white text on it, and a lighter
     * dark-theme color paired with a very deep on-color.
     */
    val ACCENT = linkedMapOf(
        "blue" to Accent("Błękit", Color(0xFF2A78D6), Color.White, Color(0xFF7CB2F2), Color(0xFF10233A)),
        "emerald" to Accent("Zieleń", Color(0xFF2E7D32), Color.White, Color(0xFF6FDC6F), Color(0xFF0D2E0D)),
        "orange" to Accent("Pomarańcz", Color(0xFFB85400), Color.White, Color(0xFFFFA24D), Color(0xFF2A1400)),
        "violet" to Accent("Fiolet", Color(0xFF6A4CD6), Color.White, Color(0xFFB8A5FF), Color(0xFF1D1240)),
        "red" to Accent("Czerwień", Color(0xFFC62828), Color.White, Color(0xFFFF6B5E), Color(0xFF3D0A05)),
        "gold" to Accent("Złoto", Color(0xFF8A6A00), Color.White, Color(0xFFE6BE4F), Color(0xFF241A00)),
        "lime" to Accent("Limonka", Color(0xFF4F7A00), Color.White, Color(0xFFB5E550), Color(0xFF1A2600)),
        "teal" to Accent("Turkus", Color(0xFF00808A), Color.White, Color(0xFF4FD8CC), Color(0xFF002A2C)),
        "ochre" to Accent("Ochra", Color(0xFF9A5F12), Color.White, Color(0xFFE2A54E), Color(0xFF2A1800)),
    )

    /** Domyślny schemat dla palety. */
    fun defaults(palette: String): AccountScheme =
        if (palette == "ember") AccountScheme("white", "graphite", "orange")
        else AccountScheme("white", "navy", "emerald")

    /** Nakłada paletę schematu na bazowy schemat Material. */
    fun colorScheme(base: ColorScheme, s: AccountScheme, dark: Boolean): ColorScheme {
        // The dark flag picks both the map and the key, so a dark id is never searched in LIGHT; a
        // missing id returns base instead of throwing.
        val shade = (if (dark) DARK else LIGHT)[if (dark) s.dark else s.light] ?: return base
        // Both lookups must succeed before anything is overridden, so a half-applied scheme cannot
        // occur.
        val a = ACCENT[s.accent] ?: return base
        val accent = if (dark) a.dark else a.light
        val onAccent = if (dark) a.onDark else a.onLight
        // The base text color is blended into outline so borders lean toward ink: 35% of the way
        // from shade.line in dark, 45% in light.
        val ink = base.onSurface
        // The dark branch tints primaryContainer 32% from card toward accent (18% in light), and
        // it darkens surfaceContainerLowest 35% toward black where light uses card. In both
        // branches inversePrimary takes the other theme's accent.
        return if (dark) base.copy(
            primary = accent, onPrimary = onAccent, primaryContainer = lerp(shade.card, accent, 0.32f),
            onPrimaryContainer = ink, inversePrimary = a.light,
            secondary = accent, onSecondary = onAccent, secondaryContainer = accent, onSecondaryContainer = onAccent,
            background = shade.bg, surface = shade.bg, surfaceVariant = shade.hover,
            outline = lerp(shade.line, ink, 0.35f), outlineVariant = shade.line, surfaceTint = accent,
            surfaceDim = shade.bg, surfaceBright = shade.hover,
            surfaceContainerLowest = lerp(shade.bg, Color.Black, 0.35f),
            surfaceContainerLow = shade.card, surfaceContainer = lerp(shade.card, shade.hover, 0.5f),
            surfaceContainerHigh = shade.hover, surfaceContainerHighest = shade.line,
        ) else base.copy(
            primary = accent, onPrimary = onAccent, primaryContainer = lerp(shade.card, accent, 0.18f),
            onPrimaryContainer = ink, inversePrimary = a.dark,
            secondary = accent, onSecondary = onAccent, secondaryContainer = accent, onSecondaryContainer = onAccent,
            background = shade.bg, surface = shade.bg, surfaceVariant = shade.hover,
            outline = lerp(shade.line, ink, 0.45f), outlineVariant = shade.line, surfaceTint = accent,
            surfaceDim = shade.hover, surfaceBright = shade.card,
            surfaceContainerLowest = shade.card, surfaceContainerLow = shade.card, surfaceContainer = shade.hover,
            surfaceContainerHigh = lerp(shade.hover, shade.line, 0.5f), surfaceContainerHighest = shade.line,
        )
    }

    /** Zastosuj schemat lokalnie i wyślij go do konta w tle. */
    fun set(ctx: Context, s: AccountScheme?) {
        // schemeSet becomes true even for null, so clearing the scheme still counts as an explicit
        // setting.
        UiState.scheme = s; UiState.schemeSet = true
        // A null scheme is saved as an empty string.
        Prefs(ctx).schemeJson = s?.json()?.toString() ?: ""
        // Wybrany schemat wyłącza podążanie za kolorami tapety.
        if (s != null && UiState.wallpaperColors == true) { UiState.wallpaperColors = false; Prefs(ctx).wallpaperColors = false }
        // The background thread captures only the application context, not the caller's context.
        val app = ctx.applicationContext
        // runCatching discards any failure from Remote.setTheme, so the local choice made above
        // stays in place if sending fails; set returns without waiting.
        Thread { runCatching { Remote.setTheme(app, s) } }.start()
    }
}
