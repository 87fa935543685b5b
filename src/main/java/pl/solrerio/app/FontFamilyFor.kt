package pl.solrerio.app

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** Krój z res/font po kluczu ("dosis", "barlow", "atkinson", "droidsans"); inny klucz, np. "system" – systemowy. */
fun fontFamilyFor(key: String): FontFamily = when (key) {
    "dosis" -> FontFamily(
        Font(R.font.dosis_light, FontWeight.Light), Font(R.font.dosis_regular, FontWeight.Normal),
        Font(R.font.dosis_medium, FontWeight.Medium), Font(R.font.dosis_semibold, FontWeight.SemiBold),
        Font(R.font.dosis_bold, FontWeight.Bold),
    )
    "barlow" -> FontFamily(
        Font(R.font.barlow_light, FontWeight.Light), Font(R.font.barlow_regular, FontWeight.Normal),
        Font(R.font.barlow_medium, FontWeight.Medium), Font(R.font.barlow_semibold, FontWeight.SemiBold),
        Font(R.font.barlow_bold, FontWeight.Bold),
    )
    "atkinson" -> FontFamily(
        Font(R.font.atkinson_light, FontWeight.Light), Font(R.font.atkinson_regular, FontWeight.Normal),
        Font(R.font.atkinson_medium, FontWeight.Medium), Font(R.font.atkinson_semibold, FontWeight.SemiBold),
        Font(R.font.atkinson_bold, FontWeight.Bold),
    )
    "droidsans" -> FontFamily(Font(R.font.droidsans_regular, FontWeight.Normal), Font(R.font.droidsans_bold, FontWeight.Bold))
    else -> FontFamily.Default
}
