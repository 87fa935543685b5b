/*
 * One captured photo: Uri, capture time, coordinates with approximate flag, optional file and
 * address.
 */
package pl.solrerio.app

import android.net.Uri
import java.io.File

class DocShot(val uri: Uri, val takenAt: Long, val lat: Double, val lon: Double,
              val approx: Boolean, val tempFile: File?, val address: String? = null)
