/*
 * Plain holder of a name with count, days and lastDay values.
 */
package pl.solrerio.app

class TeamDocGroup(
    val name: String,
    val count: Int,
    val days: Int,
    val lastDay: String,
)
