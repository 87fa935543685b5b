/*
 * Suspend helpers forward category and kind-color changes to Remote with the caller's Context;
 * saving picks create or update from the category id.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loadCategories(context: Context) = Remote.categories(context)

internal suspend fun saveCategory(category: PlaceCategory, context: Context, name: String, color: String, kind: String) {
    // Id 0 marks an unsaved category, so it is created; other ids update it.
    if (category.id == 0) Remote.createCategory(context, name, color, kind)
    else Remote.updateCategory(context, category.id, name, color, kind)
}

internal suspend fun saveKindColor(context: Context, kind: String, color: String) {
    Remote.setKindColor(context, kind, color)
}

internal suspend fun resetKindColor(context: Context, kind: String) {
    Remote.setKindColor(context, kind, "")
}

internal suspend fun deleteCategory(context: Context, category: PlaceCategory) {
    Remote.deleteCategory(context, category.id)
}

/**
 * Any Throwable from block becomes Result.failure instead of propagating.
 */
private suspend fun runBlock(block: suspend () -> Unit): Result<Unit> =
    try {
        block()
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }
