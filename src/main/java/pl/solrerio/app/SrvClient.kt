/*
 * Immutable value record of one client's user, device, app version, timestamps and recording flag.
 */
package pl.solrerio.app

data class SrvClient(
    val userId: Int,
    val name: String,
    val device: String,
    val appVersion: String,
    val appCode: Int,
    val lastUsed: String,
    val pulseAt: String,
    val recording: Boolean,
    val lastUpload: String
)
