package pl.solrerio.app

import androidx.compose.runtime.Composable

/**
 * Na razie pusty: pasek zdjęć zadania albo miejsca pisze część zdjęć (issue 11, PhotoStripDelete.kt);
 * gdy trafi do budowy, ten plik znika.
 */
@Composable
fun PhotoStrip(target: PhotoTarget, onChanged: () -> Unit = {}) {}
