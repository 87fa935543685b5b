/*
 * Holds fixed composable content for the users screen: Polish labels and button texts, an icon, a
 * progress spinner and a server-admin list item, each written once as a lambda. Because the object
 * initializes every property a single time, callers pass the same lambda instance on each
 * recomposition instead of building a new one. The receiver type decides where each value fits:
 * RowScope lambdas go into button content slots, parameterless ones into label or placeholder
 * slots, and LazyItemScope ones into lazy-list items.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsUsersScreenKt {

    internal val nobodyText: @Composable (() -> Unit) = {
        Text("nikomu")
    }

    internal val inviteNewPersonButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Zaproś nową osobę")
    }

    internal val showButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Pokaż")
    }

    internal val crossButtonText: @Composable (RowScope.() -> Unit) = {
        Text("✕")
    }

    internal val accountNameLabel: @Composable (() -> Unit) = {
        Text("Imię / nazwa konta")
    }

    internal val cancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Anuluj")
    }

    /**
     * The error colour is read from MaterialTheme when the text composes, so it follows whichever
     * theme is active at that point rather than one captured when the object was created.
     */
    internal val purgeButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Usuń trwale", color = MaterialTheme.colorScheme.error)
    }

    internal val inviteButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Zaproś")
    }

    internal val serverLabel: @Composable (() -> Unit) = {
        Text("Serwer")
    }

    internal val numberLabel: @Composable (() -> Unit) = {
        Text("Nr")
    }

    internal val transferDataButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Przekaż dane")
    }

    internal val deleteButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Usuń", color = MaterialTheme.colorScheme.error)
    }

    internal val renameButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Nazwa")
    }

    /**
     * Same text as cancelButtonText but a separate instance, so editing one leaves the others
     * unchanged and all three cancel texts must be changed together to stay consistent.
     */
    internal val secondCancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Anuluj")
    }

    /**
     * The 18 dp value is fixed here, so callers cannot change it.
     */
    internal val sunIcon: @Composable (() -> Unit) = {
        Ic(R.drawable.ic_sun, 18.dp)
    }

    internal val closeButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Zamknij")
    }

    internal val accountSearchLabel: @Composable (() -> Unit) = {
        Text("Szukaj konta")
    }

    internal val alphabeticalSortLabel: @Composable (() -> Unit) = {
        Text("A–Z")
    }

    internal val accountsLabel: @Composable (() -> Unit) = {
        Text("Konta")
    }

    internal val thirdCancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Anuluj")
    }

    internal val serverAdminItem: @Composable (LazyItemScope.() -> Unit) = {
        ServerAdmin()
    }

    /**
     * With no progress value given, the spinner runs indeterminately.
     */
    internal val loadingItem: @Composable (LazyItemScope.() -> Unit) = {
        CircularProgressIndicator()
    }

    internal val secondDeleteButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Usuń", color = MaterialTheme.colorScheme.error)
    }

    internal val photovoltaicsLabel: @Composable (() -> Unit) = {
        Text("Fotowoltaika")
    }

    /**
     * Like secondDeleteButtonText, this duplicates an earlier value, so keep the pair in step.
     */
    internal val secondPurgeButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Usuń trwale", color = MaterialTheme.colorScheme.error)
    }

    internal val collapseButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Zwiń ▲")
    }

    internal val shareLinkButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Udostępnij link")
    }

    internal val okButtonText: @Composable (RowScope.() -> Unit) = {
        Text("OK")
    }
}
