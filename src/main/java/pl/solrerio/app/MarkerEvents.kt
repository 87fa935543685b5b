package pl.solrerio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Licznik zmian zadań zrobionych poza listą (udostępnienie, notatka z powiadomienia); lista Zadań odświeża się na każdą zmianę. */
object MarkerEvents {
    var changed by mutableIntStateOf(0)
}
