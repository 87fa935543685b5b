/*
 * Holds the fixed UI pieces of the notes screens as lambdas stored in object properties: text
 * labels, a search placeholder, an edit icon and two lazy-list items. Each lambda is created once
 * when the object is initialized and then reused, so passing it as a slot argument hands over the
 * same instance on every recomposition. None takes parameters, and the only state they read is
 * MaterialTheme colors, so callers may use them in any order.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Composable lambdas of the notes screens, held once as singletons. */
internal object ComposableSingletonsNotes {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these RowScope
     * lambdas can be passed straight in as button content.
     */
    val closeButtonText: @Composable RowScope.() -> Unit = { Text("Zamknij") }
    val searchPlaceholder: @Composable () -> Unit = { Text("Szukaj w notatkach") }
    val myFilter: @Composable () -> Unit = { Text("Moje") }
    val allObjectsFilter: @Composable () -> Unit = { Text("Wszystkie obiekty") }
    val noObjectFilter: @Composable () -> Unit = { Text("Bez obiektu") }
    val newNoteButtonText: @Composable RowScope.() -> Unit = { Text("Nowa notatka") }
    val takePhotoText: @Composable () -> Unit = { Text("Zrób zdjęcie") }
    val fromGalleryText: @Composable () -> Unit = { Text("Z galerii") }

    // List item with a centered loading indicator.
    val loadingItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }
    }

    // Empty-state list item.
    val emptyStateText: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Text(
            "Nic tu nie ma. Dodaj notatkę albo zdjęcie – zdjęcia z galerii obiektów pojawią się same.",
            modifier = Modifier.padding(vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * contentDescription gives screen readers a label, and no size is set, so the icon takes
     * Icon's default size.
     */
    val editIcon: @Composable () -> Unit = { Icon(Icons.Filled.Edit, contentDescription = "Edytuj") }

    val saveButtonText: @Composable RowScope.() -> Unit = { Text("Zapisz") }
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Usuń", color = MaterialTheme.colorScheme.error)
    }
    /**
     * It shares the error color of deleteButtonText, and only the bold weight sets it apart.
     */
    val deleteConfirmText: @Composable RowScope.() -> Unit = {
        Text("Do kosza?", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Anuluj") }

    /**
     * It renders the same text as noObjectFilter but is a separate lambda instance, so the two are
     * not equal by reference.
     */
    val noObjectFilterSecond: @Composable () -> Unit = { Text("Bez obiektu") }
    val everyoneFilter: @Composable () -> Unit = { Text("Wszyscy") }
}
