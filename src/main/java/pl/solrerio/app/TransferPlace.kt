/*
 * Immutable value type holding a transfer place's id, name, kind, team flag, nullable team name
 * and task count.
 */
package pl.solrerio.app

data class TransferPlace(
    val id: Int, val name: String, val kind: String, val team: Boolean, val teamName: String?,
    val tasks: Int,
)
