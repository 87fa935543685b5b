/*
 * Holds a document file's Uri with its day and capture time.
 */
package pl.solrerio.app

import android.net.Uri

data class DocFile(val uri: Uri, val day: String, val takenAt: Long)
