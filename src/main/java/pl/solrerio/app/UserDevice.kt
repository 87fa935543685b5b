package pl.solrerio.app

/** Jedno urządzenie konta. */
data class UserDevice(
    val id: String,
    val device: String,
    val lastUsed: Long?,
    val createdAt: Long?,
    val version: String?,
    val outdated: Boolean,
    val browser: Boolean,
)
