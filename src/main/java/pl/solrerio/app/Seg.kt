/*
 * Pairs an optional icon of any type with a text label.
 */
package pl.solrerio.app

data class Seg(val icon: Any?, val text: String)
