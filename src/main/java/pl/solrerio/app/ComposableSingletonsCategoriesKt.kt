package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared button and label contents used by the category screens
internal object ComposableSingletonsCategoriesKt {
    /**
     * Each label is held once in this object, so every screen reuses the same lambda instance. The
     * RowScope receiver matches button content slots. The error colour sets destructive actions
     * apart.
     */
    internal val `lambda$1010518532`: @Composable RowScope.() -> Unit = {
        Text("Usu\u0144", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$_394673146`: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    internal val `lambda$594853061`: @Composable RowScope.() -> Unit = {
        Text("+ Dodaj kategori\u0119")
    }

    internal val `lambda$_187255210`: @Composable RowScope.() -> Unit = {
        Text("Zapisz")
    }

    internal val `lambda$_1456788880`: @Composable RowScope.() -> Unit = {
        Text("Domy\u015blny")
    }

    /**
     * Identical labels are separate values, so editing one text leaves the others unchanged.
     */
    internal val `lambda$_968854567`: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    internal val `lambda$_605891778`: @Composable RowScope.() -> Unit = {
        Text("Zapisz")
    }

    internal val `lambda$_1035550084`: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    /**
     * No RowScope receiver, so this fits slots typed () -> Unit, not button content.
     */
    internal val `lambda$1026070310`: @Composable () -> Unit = {
        Text("Nazwa, np. Trafostacje")
    }

    internal val `lambda$_1712290743`: @Composable () -> Unit = {
        Text("jak Obiekt")
    }

    internal val `lambda$_1368170702`: @Composable () -> Unit = {
        Text("jak POI")
    }

    internal val `lambda$_862400915`: @Composable RowScope.() -> Unit = {
        Text("Usu\u0144 kategori\u0119", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Bold error styling makes this confirmation stand out from the first delete label.
     */
    internal val `lambda$278461444`: @Composable RowScope.() -> Unit = {
        Text(
            "Na pewno? Lokalizacje zostan\u0105 bez kategorii",
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }
}
