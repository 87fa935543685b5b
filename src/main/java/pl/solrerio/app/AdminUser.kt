/*
 * Holds one user's admin-facing data, including counters, flags, invites, apps, device tokens and
 * optional timestamps.
 */
package pl.solrerio.app

/**
 * Only the first ten parameters lack defaults. The rest fall back to empty lists, zero, false or
 * null, except pv, which defaults to true.
 */
data class AdminUser(
    val id: Int, val name: String, val isAdmin: Boolean, val disabled: Boolean,
    val sessions: Int, val km: Double, val lastDrive: Long?, val lastSeen: Long?, val devices: Int, val openInvites: Int,
    val invites: List<OpenInvite> = emptyList(),
    val apps: List<DeviceApp> = emptyList(),
    val haOdometer: Boolean = false,
    val haDefault: Boolean = false,
    val haEnabled: Boolean = false,
    val pv: Boolean = true,
    val sharedFarms: Boolean = false,
    val sharedCount: Int = 0,
    val myFarms: Int = 0,
    val tokens: List<UserDevice> = emptyList(),
    val mileageOf: List<Int> = emptyList(),
    val owner: Boolean = false,
    val me: Boolean = false,
    val archivedAt: Long? = null,
    val avatar: String? = null
)
