package pl.solrerio.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf

/**
 * Stan UI żyjący poza pojedynczym drzewem compose: rozwinięta pogoda per miejsce, cache dystansu
 * trasy drogowej i `pinVersion`.
 */
object PlaceUi {
    /** Rozwinięta pogoda per miejsce (kluczem id miejsca). */
    val weatherOpen = mutableStateMapOf<Int, Boolean>()

    /** Cache ostatnio policzonego dystansu drogowego per miejsce (km). */
    val roadKm = mutableStateMapOf<Int, Double>()

    /** Licznik wersji pinów; jego zmiana wymusza odświeżenie. */
    val pinVersion = mutableIntStateOf(0)
}
