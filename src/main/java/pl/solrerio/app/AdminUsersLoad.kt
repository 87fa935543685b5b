package pl.solrerio.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the user list off the main thread. */
internal class AdminUsersLoad(private val ctx: Context) {
    /**
     * Callers must check the Result, since fetch errors are caught rather than thrown.
     */
    suspend operator fun invoke(): Result<List<AdminUser>> = withContext(Dispatchers.IO) {
        runCatching { Remote.adminUsers(ctx) }
    }
}
