/*
 * Holds one team member's display data; lastSeen defaults to null.
 */
package pl.solrerio.app

class TeamMemberInfo(val name: String, val role: String, val me: Boolean, val avatar: String?, val lastSeen: String? = null)
