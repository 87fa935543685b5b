package pl.solrerio.app

/** Nagłówek trasy: trasa, druga linia i kategoria. */
class TripHead(val route: String, val line2: String, val category: String)
