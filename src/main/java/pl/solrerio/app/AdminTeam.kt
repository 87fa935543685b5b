/*
 * Holds one team for admin use, with its members and a places count.
 */
package pl.solrerio.app

data class AdminTeam(val id: Int, val name: String, val members: List<AdminTeamMember>, val places: Int)
