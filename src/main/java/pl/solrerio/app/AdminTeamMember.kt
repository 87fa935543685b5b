/*
 * Describes one team member; the avatar is optional and defaults to null.
 */
package pl.solrerio.app

data class AdminTeamMember(val userId: Int, val name: String, val role: String, val disabled: Boolean, val avatar: String? = null)
