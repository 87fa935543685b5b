package pl.solrerio.app

import androidx.compose.ui.graphics.Color

/** Kolor odnośników i przycisków „szczegóły" (błękit akcentu). */
val linkBlue = Color(0xFF2A78D6)
