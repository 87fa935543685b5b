package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Every value here is a composable lambda that captures nothing, so a call site using one gets the
 * same instance on each recomposition instead of a new one.
 */
internal object ComposableSingletonsUsersScreenKt {

    internal val lambda1426418293: @Composable (() -> Unit) = {
        Text("nikomu")
    }

    /**
     * RowScope as the receiver matches the content slot of Material3 buttons, so these fit there
     * but not plain slots such as a label.
     */
    internal val lambda1282775361: @Composable (RowScope.() -> Unit) = {
        Text("Zaproś nową osobę")
    }

    internal val lambda1898905098: @Composable (RowScope.() -> Unit) = {
        Text("Pokaż")
    }

    internal val lambda417700577: @Composable (RowScope.() -> Unit) = {
        Text("✕")
    }

    internal val lambda486031132: @Composable (() -> Unit) = {
        Text("Imię / nazwa konta")
    }

    internal val lambda505919292: @Composable (RowScope.() -> Unit) = {
        Text("Anuluj")
    }

    /**
     * The error colour is read from MaterialTheme while composing, so it follows whichever theme
     * encloses the call site.
     */
    internal val lambda330230805: @Composable (RowScope.() -> Unit) = {
        Text("Usuń trwale", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda1271878865: @Composable (RowScope.() -> Unit) = {
        Text("Zaproś")
    }

    internal val lambda1151251743: @Composable (() -> Unit) = {
        Text("Serwer")
    }

    internal val lambda825183056: @Composable (() -> Unit) = {
        Text("Nr")
    }

    internal val lambda1002503464: @Composable (RowScope.() -> Unit) = {
        Text("Przekaż dane")
    }

    internal val lambda1346450932: @Composable (RowScope.() -> Unit) = {
        Text("Usuń", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda1689972161: @Composable (RowScope.() -> Unit) = {
        Text("Nazwa")
    }

    /**
     * Identical texts are kept as separate values, so editing one changes only the call sites that
     * use it.
     */
    internal val lambda1205317705: @Composable (RowScope.() -> Unit) = {
        Text("Anuluj")
    }

    internal val lambda255425818: @Composable (() -> Unit) = {
        Ic(R.drawable.ic_sun, 18.dp)
    }

    internal val lambda2061692280: @Composable (RowScope.() -> Unit) = {
        Text("Zamknij")
    }

    internal val lambda687578304: @Composable (() -> Unit) = {
        Text("Szukaj konta")
    }

    internal val lambda1751072377: @Composable (() -> Unit) = {
        Text("A–Z")
    }

    internal val lambda1707957913: @Composable (() -> Unit) = {
        Text("Konta")
    }

    internal val lambda1128416907: @Composable (RowScope.() -> Unit) = {
        Text("Anuluj")
    }

    /**
     * A LazyItemScope receiver means this can only be passed as lazy list item content.
     */
    internal val lambda1956435420: @Composable (LazyItemScope.() -> Unit) = {
        ServerAdmin()
    }

    internal val lambda810200034: @Composable (LazyItemScope.() -> Unit) = {
        CircularProgressIndicator()
    }

    internal val lambda790109585: @Composable (RowScope.() -> Unit) = {
        Text("Usuń", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda1245478729: @Composable (() -> Unit) = {
        Text("Fotowoltaika")
    }

    internal val lambda1235424755: @Composable (RowScope.() -> Unit) = {
        Text("Usuń trwale", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda2018723591: @Composable (RowScope.() -> Unit) = {
        Text("Zwiń ▲")
    }

    internal val lambda194983606: @Composable (RowScope.() -> Unit) = {
        Text("Udostępnij link")
    }

    internal val lambda993966398: @Composable (RowScope.() -> Unit) = {
        Text("OK")
    }
}
