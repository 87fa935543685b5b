/*
 * Immutable device status snapshot with level, recording, latency, queue and version fields.
 */
package pl.solrerio.app

/**
 * The last three parameters have defaults, so callers may leave them out.
 */
data class DashDevice(
    val name: String, val device: String, val me: Boolean,
    val level: Int, val recording: Boolean, val latencyMs: Int?,
    val queue: Int, val batteryLimited: Boolean, val seen: String?,
    val version: String = "",
    val outdated: Boolean = false,
    val verTag: String = "",
)
