package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun loadCategories(context: Context) = runCatching { Remote.categories(context) }

private suspend fun saveCategory(category: PlaceCategory, context: Context, name: String, color: String, kind: String) {
    // An id of 0 selects creation; any other id updates the category with that id.
    if (category.id == 0) Remote.createCategory(context, name, color, kind)
    else Remote.updateCategory(context, category.id, name, color, kind)
}

private suspend fun setKindColorFrom(context: Context, kind: String, colorState: androidx.compose.runtime.MutableState<String>) {
    // Sends the state's value as it is when this call runs.
    Remote.setKindColor(context, kind, colorState.value)
}

private suspend fun clearKindColor(context: Context, kind: String) {
    Remote.setKindColor(context, kind, "")
}

private suspend fun deleteCategory(context: Context, category: PlaceCategory) {
    Remote.deleteCategory(context, category.id)
}

/**
 * Every Throwable from block becomes a failed Result; nothing is rethrown.
 */
private suspend fun runBlock(block: suspend () -> Unit): Result<Unit> =
    try {
        block()
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }
