/*
 * Reads and writes the documentation-photo options in the private "ui" SharedPreferences. Each
 * option is a getter and setter pair over one doc_ key, and the getter returns a fixed default
 * while the key is unset. The text setters clean their input before saving: names are trimmed and
 * capped at NAME_MAX, and folder paths are stripped and normalized. style() gathers alpha, scale
 * and font into one WmStyle, and companyLine() joins the two name fields.
 */
package pl.solrerio.app

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat

/** Ustawienia zdjec z dokumentacji: naglowek firmy, rog znaku wodnego, styl, folder i kamera. */
object DocSettings {
    /**
     * Cap is applied only when saving through setCompany and setRegion, after trimming; the
     * getters do not re-check stored values.
     */
    const val NAME_MAX = 40

    private fun sp(ctx: Context) = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)

    fun company(ctx: Context): String = sp(ctx).getString("doc_company", "") ?: ""
    fun region(ctx: Context): String = sp(ctx).getString("doc_region", "") ?: ""
    /**
     * Stored as the corner's key; an unset key passes null to WmCorner.of.
     */
    fun corner(ctx: Context): WmCorner = WmCorner.of(sp(ctx).getString("doc_corner", null))
    fun address(ctx: Context): Boolean = sp(ctx).getBoolean("doc_address", true)
    fun sendTeam(ctx: Context): Boolean = sp(ctx).getBoolean("doc_send_team", true)
    fun sendOwn(ctx: Context): Boolean = sp(ctx).getBoolean("doc_send_own", true)
    /**
     * edit().apply() here and the edit {} block used elsewhere both write asynchronously with
     * apply.
     */
    fun setSendOwn(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("doc_send_own", v).apply()
    /**
     * Default 35 while unset; setBgAlpha stores any Int without range checks.
     */
    fun bgAlpha(ctx: Context): Int = sp(ctx).getInt("doc_bg_alpha", 35)
    fun textScale(ctx: Context): Float = sp(ctx).getFloat("doc_text_scale", 1.0f)
    fun font(ctx: Context): String = sp(ctx).getString("doc_font", "system") ?: "system"
    fun setBgAlpha(ctx: Context, v: Int) = sp(ctx).edit { putInt("doc_bg_alpha", v) }
    fun setTextScale(ctx: Context, v: Float) = sp(ctx).edit { putFloat("doc_text_scale", v) }
    fun setFont(ctx: Context, v: String) = sp(ctx).edit { putString("doc_font", v) }
    // rodzina wybranego kroju (bold+medium); "system" i nieznany klucz -> systemowy na obu wagach
    fun style(ctx: Context): WmStyle {
        // "dosis" or "barlow" give a bold and medium resource pair; "system" or any other string
        // gives null, so both weights use their fallbacks.
        val ids = when (font(ctx)) {
            "dosis" -> R.font.dosis_bold to R.font.dosis_medium
            "barlow" -> R.font.barlow_bold to R.font.barlow_medium
            else -> null
        }
        return WmStyle(bgAlpha(ctx), textScale(ctx), styleTf(ctx, ids?.first, Typeface.DEFAULT_BOLD), styleTf(ctx, ids?.second, Typeface.DEFAULT))
    }
    // zepsuta czcionka -> krój zapasowy
    private fun styleTf(ctx: Context, id: Int?, fb: Typeface): Typeface =
        if (id != null) runCatching { ResourcesCompat.getFont(ctx, id) }.getOrNull() ?: fb else fb
    fun inApp(ctx: Context): Boolean = sp(ctx).getBoolean("doc_in_app", true)    // wbudowane okno kamery
    fun setInApp(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("doc_in_app", v).apply()
    fun setCompany(ctx: Context, v: String) = sp(ctx).edit { putString("doc_company", v.trim().take(NAME_MAX)) }
    fun setRegion(ctx: Context, v: String) = sp(ctx).edit { putString("doc_region", v.trim().take(NAME_MAX)) }
    fun setCorner(ctx: Context, v: WmCorner) = sp(ctx).edit { putString("doc_corner", v.key) }
    fun setAddress(ctx: Context, v: Boolean) = sp(ctx).edit { putBoolean("doc_address", v) }
    fun setSendTeam(ctx: Context, v: Boolean) = sp(ctx).edit { putBoolean("doc_send_team", v) }
    /**
     * A missing or blank stored value reads as "Floki", e.g. after setFolder("///") stores "".
     */
    fun folder(ctx: Context): String = sp(ctx).getString("doc_folder", null)?.ifBlank { "Floki" } ?: "Floki"
    // bez znakow niedozwolonych w nazwach, ukosniki scalone i obciete z brzegow, max 60 znakow
    fun setFolder(ctx: Context, v: String) = sp(ctx).edit {
        // Trace " a\\b//c/ ": trim gives "a\\b//c/", stripping gives "ab//c/", collapsing gives
        // "ab/c/", edge trim gives "ab/c"; the 60-character cut comes last.
        putString("doc_folder", v.trim().replace(Regex("[\\\\:*?\"<>|]"), "").replace(Regex("/+"), "/").trim('/').take(60))
    }
    /**
     * Blank parts are dropped: "Nord" plus blank region gives "Nord", both filled give "Nord,
     * Pomorze", both blank give null.
     */
    fun companyLine(ctx: Context): String? = listOf(company(ctx), region(ctx)).filter { it.isNotBlank() }
        .joinToString(", ").takeIf { it.isNotBlank() }
    // latarka i siatka celowania zapamietane w ustawieniach
    fun flash(ctx: Context): Int = sp(ctx).getInt("doc_flash", 0)
    fun setFlash(ctx: Context, v: Int) = sp(ctx).edit { putInt("doc_flash", v) }
    fun grid(ctx: Context): Boolean = sp(ctx).getBoolean("doc_grid", false)
    fun setGrid(ctx: Context, v: Boolean) = sp(ctx).edit { putBoolean("doc_grid", v) }
    fun autoCamera(ctx: Context): Boolean = sp(ctx).getBoolean("doc_auto_camera", true)
    fun setAutoCamera(ctx: Context, v: Boolean) = sp(ctx).edit { putBoolean("doc_auto_camera", v) }
    fun tapQuick(ctx: Context): Boolean = sp(ctx).getBoolean("doc_tap_quick", false)
    fun setTapQuick(ctx: Context, v: Boolean) = sp(ctx).edit { putBoolean("doc_tap_quick", v) }
    fun seriesNote(ctx: Context): Boolean = sp(ctx).getBoolean("doc_series_note", true)
    fun setSeriesNote(ctx: Context, v: Boolean) = sp(ctx).edit { putBoolean("doc_series_note", v) }
}
