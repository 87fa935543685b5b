package pl.solrerio.app

import android.content.Context
import android.location.Location

/** Current position for the documentation flow, straight from docLocation. */
internal suspend fun fetchDocLocation(ctx: Context): Location? =
    docLocation(ctx)
