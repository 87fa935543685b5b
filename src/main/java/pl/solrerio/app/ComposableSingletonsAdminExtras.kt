/*
 * Holds top-level composable lambdas that the admin screen passes into button, label and dialog
 * slots, each drawing one fixed Polish text or an icon. Since they are top-level vals, each lambda
 * is built once when the file's class is initialized and then reused on every recomposition.
 * Values typed with a RowScope receiver fit slots that supply a RowScope, such as button content,
 * while plain ones fit slots with no receiver. None of them holds state, so call order does not
 * matter.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stałe lambdy Composable z treściami przycisków, etykiet i dialogów
 * ekranu administracji, tworzone jednorazowo.
 */
internal val yesText: @Composable RowScope.() -> Unit = {
    Text("Tak")
}

internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

/**
 * The error color is read from MaterialTheme.colorScheme each time the lambda runs, so it follows
 * whatever theme surrounds the call site.
 */
internal val logoutText: @Composable RowScope.() -> Unit = {
    Text("Wyloguj",
        color = MaterialTheme.colorScheme.error)
}

internal val administratorText: @Composable () -> Unit = {
    Text("Administrator")
}

internal val deleteText: @Composable RowScope.() -> Unit = {
    Text("Usuń",
        color = MaterialTheme.colorScheme.error)
}

/**
 * Draws the same label as cancelText, so changing that wording means editing every cancelText
 * variant.
 */
internal val cancelText2: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

/**
 * Has no receiver, so it can fill a slot such as a dialog body rather than a button row.
 */
internal val removeAccessDescription: @Composable () -> Unit = {
    Text("Zachowa swoje przejazdy i własne lokalizacje; przestanie widzieć obiekty i dokumentację zespołu.")
}

internal val okText: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val cancelText3: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

internal val nameHeader: @Composable () -> Unit = {
    Text("Nazwa")
}

internal val deleteText2: @Composable RowScope.() -> Unit = {
    Text("Usuń",
        color = MaterialTheme.colorScheme.error)
}

internal val cancelText4: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

internal val closeText: @Composable RowScope.() -> Unit = {
    Text("Zamknij")
}

internal val newTeamText: @Composable RowScope.() -> Unit = {
    Text("Nowy zespół")
}

/**
 * The second argument is the icon's content description, which accessibility services read, and
 * the tint comes from the theme's error color.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete,
        "Usuń z zespołu",
        tint = MaterialTheme.colorScheme.error)
}

internal val addPersonText: @Composable RowScope.() -> Unit = {
    Text("Dodaj osobę")
}

internal val nameText: @Composable RowScope.() -> Unit = {
    Text("Nazwa")
}

/**
 * Uses the error color, as the other delete labels here do.
 */
internal val deleteTeamText: @Composable RowScope.() -> Unit = {
    Text("Usuń zespół",
        color = MaterialTheme.colorScheme.error)
}

internal val transferText: @Composable RowScope.() -> Unit = {
    Text("Przekaż")
}

internal val cancelText5: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

internal val cancelText6: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
}

internal val allText: @Composable () -> Unit = {
    Text("Wszystko")
}

internal val selectedLocationsText: @Composable () -> Unit = {
    Text("Wybrane lokalizacje")
}

internal val searchText: @Composable () -> Unit = {
    Text("Szukaj")
}

internal val selectVisibleText: @Composable RowScope.() -> Unit = {
    Text("zaznacz widoczne")
}

/**
 * Takes a RowScope receiver like selectVisibleText, so it goes in the same kind of button slot.
 */
internal val deselectText: @Composable RowScope.() -> Unit = {
    Text("odznacz")
}
