package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Stateless composable lambdas used by PlacesScreen.
object `ComposableSingletons$PlacesScreenKt` {

    /**
     * Each lambda is built once when this object loads, so every recomposition passes the same
     * instance and slots that take it can skip work. The error colour comes from the theme's color
     * scheme, so it follows the active scheme.
     */
    internal val `lambda$_355550048`: @Composable RowScope.() -> Unit = {
        Text("Usu\u0144", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$_2080392286`: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    internal val `lambda$_25778174`: @Composable () -> Unit = {
        Text("Szukaj obiekt\u00f3w\u2026")
    }

    /**
     * A null contentDescription makes accessibility services skip this icon. The clear and
     * microphone icons below give their own descriptions.
     */
    internal val `lambda$1116569411`: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    internal val `lambda$575430268`: @Composable () -> Unit = {
        Icon(Icons.Filled.Clear, contentDescription = "Wyczy\u015b\u0107")
    }

    internal val `lambda$1227724933`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_mic), contentDescription = "Szukaj g\u0142osem")
    }

    /**
     * These three take a LazyItemScope receiver, so they can only be used as lazy-list item
     * content.
     */
    internal val `lambda$894878283`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Bez po\u0142\u0105czenia \u2013 lista z pami\u0119ci telefonu.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.tertiary
        )
    }

    internal val `lambda$736479953`: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator()
    }

    internal val `lambda$1789516720`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Nie masz jeszcze w\u0142asnych lokalizacji.",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    internal val `lambda$900147488`: @Composable () -> Unit = {
        Ic(R.drawable.ic_pin, 20.dp)
    }

    internal val `lambda$1745754249`: @Composable () -> Unit = {
        Text("nazwa z OSM \u2013 zacznij pisa\u0107, \u017ceby j\u0105 zmieni\u0107")
    }

    internal val `lambda$1420470326`: @Composable () -> Unit = {
        Text("Nazwa, np. Biuro Koszalin")
    }

    internal val `lambda$1997691742`: @Composable () -> Unit = {
        Text("Ko\u0142o")
    }

    internal val `lambda$_990535033`: @Composable () -> Unit = {
        Text("Kwadrat 5\u00d75 m")
    }

    internal val `lambda$301972807`: @Composable () -> Unit = {
        Text("Ko\u0142o")
    }
}
