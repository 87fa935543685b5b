package pl.solrerio.app

/** Działka: identyfikator TERYT, numer i położenie. */
data class Parcel(
    val teryt: String,
    val number: String,
    val region: String,
    val commune: String,
    val county: String,
    val pin: Boolean,
)
