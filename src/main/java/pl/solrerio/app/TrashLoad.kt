/*
 * Fetches the trash listing on the calling thread, returning any exception as a failed Result.
 */
package pl.solrerio.app

import android.content.Context

fun loadTrash(context: Context): Result<Pair<Int, List<TrashItem>>> = runCatching { Remote.trashList(context) }
