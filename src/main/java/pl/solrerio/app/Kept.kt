package pl.solrerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// Pamięć "żywa" (przeżywa obrót ekranu i przejście w tło, ale nie zabicie procesu).
object Kept { val values = mutableMapOf<String, Any?>() }

// remember + żywa kopia w Kept, odtwarzana przy ponownym utworzeniu.
@Composable
fun <T> rememberKept(key: String, init: () -> T): MutableState<T> =
    remember(key) { KeptState(key, mutableStateOf(if (key in Kept.values) (Kept.values[key] as T) else init())) }
