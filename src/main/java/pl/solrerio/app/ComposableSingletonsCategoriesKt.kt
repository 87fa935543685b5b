/*
 * Keeps each fixed label of the category screens as one stored composable lambda, so every use
 * shares the same instance. Lambdas with a RowScope receiver fit button content slots, and the
 * plain ones fit placeholder and chip label slots.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared button and label contents used by the category screens
internal object ComposableSingletonsCategoriesKt {
    /**
     * The error color is read from MaterialTheme at composition, so it follows the theme around
     * the call site.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Usu\u0144", color = MaterialTheme.colorScheme.error)
    }

    /**
     * This has the same text as the other cancel lambdas but is a separate instance.
     */
    internal val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    internal val addCategoryButtonText: @Composable RowScope.() -> Unit = {
        Text("+ Dodaj kategori\u0119")
    }

    internal val kindColorSaveButtonText: @Composable RowScope.() -> Unit = {
        Text("Zapisz")
    }

    internal val defaultColorButtonText: @Composable RowScope.() -> Unit = {
        Text("Domy\u015blny")
    }

    internal val kindColorCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    internal val categorySaveButtonText: @Composable RowScope.() -> Unit = {
        Text("Zapisz")
    }

    internal val categoryCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Anuluj")
    }

    /**
     * It has no RowScope receiver because placeholder slots take a plain composable.
     */
    internal val categoryNamePlaceholder: @Composable () -> Unit = {
        Text("Nazwa, np. Trafostacje")
    }

    internal val likeObjectChipLabel: @Composable () -> Unit = {
        Text("jak Obiekt")
    }

    internal val likePoiChipLabel: @Composable () -> Unit = {
        Text("jak POI")
    }

    internal val deleteCategoryButtonText: @Composable RowScope.() -> Unit = {
        Text("Usu\u0144 kategori\u0119", color = MaterialTheme.colorScheme.error)
    }

    /**
     * It uses the same error color as the label above, with bold weight added.
     */
    internal val confirmDeleteCategoryButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "Na pewno? Lokalizacje zostan\u0105 bez kategorii",
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }
}
