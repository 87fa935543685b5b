package pl.solrerio.app

import android.graphics.Typeface

/** Styl znacznika: przezroczystość tła, skala i kroje pisma. */
data class WmStyle(
    val bgAlpha: Int = 35,                                            // przezroczystość tła
    val scale: Float = 1f,                                       // mnożnik rozmiaru
    val bold: Typeface = Typeface.DEFAULT_BOLD,                  // krój pogrubiony
    val regular: Typeface = Typeface.DEFAULT,                    // krój zwykły
)
