package pl.solrerio.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Panel pogody dla punktu (GET /api/weather); na obiekcie ([farm]) zawsze z promieniowaniem. */
@Composable
fun PlaceWeather(lat: Double, lon: Double, farm: Boolean, wide: Boolean = false) {
    val ctx = LocalContext.current
    val weather = remember(lat, lon) { mutableStateOf<Weather?>(null) }
    val error = remember(lat, lon) { mutableStateOf<String?>(null) }
    LaunchedEffect(lat, lon) {
        withContext(Dispatchers.IO) { PlaceWeatherLoader(ctx, lat, lon).run() }
            .onSuccess { weather.value = it }
            .onFailure { error.value = it.message ?: "błąd" }
    }
    PlaceWeatherContent(wide, MaterialTheme.colorScheme, weather, error, farm)
}
