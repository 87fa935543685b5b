/*
 * Saves one trip's category on the IO dispatcher. If the save fails, it removes the row's entry
 * from catOverride and shows the error message in a long toast.
 */
package pl.solrerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveTripCategory(
    ctx: Context, row: TripRow, category: String,
    catOverride: SnapshotStateMap<String, String>,
) {
    val result = withContext(Dispatchers.IO) { setCategoryResult(ctx, row, category) }
    result.exceptionOrNull()?.let {
        catOverride.remove(row.id)
        Toast.makeText(ctx, "Nie udało się zmienić rodzaju: ${it.message}", Toast.LENGTH_LONG).show()
    }
}
