/*
 * Restores one trash entry by kind and id, returning any exception as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

fun restoreTrashItem(context: Context, item: TrashItem): Result<Unit> =
    runCatching { Remote.trashRestore(context, item.kind, item.id) }
