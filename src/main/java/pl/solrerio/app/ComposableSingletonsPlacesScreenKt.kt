/*
 * Holds fixed composable lambdas as properties of a singleton object, so each lambda is built once
 * and the same instance is handed out every time it fills a composable slot such as button
 * content, a text field placeholder or icon, or a lazy list item. None of them captures state, so
 * they can be read in any order. Each receiver type matches the slot it fits: RowScope for button
 * content, LazyItemScope for list item content, none for plain slots.
 */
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
object ComposableSingletonsPlacesScreenKt {

    /**
     * The RowScope receiver matches the content lambda of Material3 buttons, and the colour comes
     * from the theme's error role, so it follows the active colour scheme.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Usu\u0144", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Szukaj obiekt\u00f3w\u2026")
    }

    /**
     * A null contentDescription makes accessibility services skip this icon, unlike the clear and
     * voice icons, which carry descriptions.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    internal val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Clear, contentDescription = "Wyczy\u015b\u0107")
    }

    /**
     * painterResource is itself composable, so the drawable is resolved only when this lambda runs
     * inside composition.
     */
    internal val voiceSearchIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_mic), contentDescription = "Szukaj g\u0142osem")
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a LazyListScope
     * item.
     */
    internal val offlineNoticeText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Bez po\u0142\u0105czenia \u2013 lista z pami\u0119ci telefonu.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.tertiary
        )
    }

    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator()
    }

    internal val emptyStateText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Nie masz jeszcze w\u0142asnych lokalizacji.",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    internal val pinIcon: @Composable () -> Unit = {
        Ic(R.drawable.ic_pin, 20.dp)
    }

    internal val osmNamePlaceholder: @Composable () -> Unit = {
        Text("nazwa z OSM \u2013 zacznij pisa\u0107, \u017ceby j\u0105 zmieni\u0107")
    }

    internal val namePlaceholder: @Composable () -> Unit = {
        Text("Nazwa, np. Biuro Koszalin")
    }

    internal val circleChipLabel: @Composable () -> Unit = {
        Text("Ko\u0142o")
    }

    internal val squareChipLabel: @Composable () -> Unit = {
        Text("Kwadrat 5\u00d75 m")
    }

    /**
     * Renders the same text as circleChipLabel but is a separate instance, so either can change
     * without affecting the other.
     */
    internal val circleInsteadOfOsmChipLabel: @Composable () -> Unit = {
        Text("Ko\u0142o")
    }
}
