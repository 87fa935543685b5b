/*
 * Holds a server string and a code string as one value.
 */
package pl.solrerio.app

data class Invite(val server: String, val code: String)
