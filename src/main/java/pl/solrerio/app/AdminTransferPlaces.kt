/*
 * Fetches a user's transferable places remotely and returns any thrown exception as a Result
 * failure.
 */
package pl.solrerio.app

import android.content.Context

internal fun transferPlacesOrFailure(context: Context, user: AdminUser): Result<List<TransferPlace>> =
    runCatching { Remote.adminTransferable(context, user.id) }
