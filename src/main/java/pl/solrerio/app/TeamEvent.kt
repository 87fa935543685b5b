package pl.solrerio.app

import org.json.JSONObject

/** Pojedyncze zdarzenie zespołu (GET /api/team-events). */
data class TeamEvent(
    val id: Int,
    val rev: Long,
    val place: String,
    val author: String,
    val mine: Boolean,
    val kind: String,
    val info: JSONObject,
    val updatedAt: String,
)
