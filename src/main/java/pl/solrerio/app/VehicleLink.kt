package pl.solrerio.app

/** Wiersz przypisania: nazwa i kategoria dla adresu MAC. */
data class VehicleLink(val mac: String, val name: String, val category: String)
