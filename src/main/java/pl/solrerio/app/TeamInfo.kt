/*
 * Plain holder for one team's id, name, optional role, members, places, document count and
 * document groups, which default to empty.
 */
package pl.solrerio.app

class TeamInfo(
    val id: Int,
    val name: String,
    val myRole: String?,
    val members: List<TeamMemberInfo>,
    val places: List<TeamPlaceInfo>,
    val docs: Int,
    val docGroups: List<TeamDocGroup> = emptyList(),
)
