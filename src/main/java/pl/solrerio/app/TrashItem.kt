package pl.solrerio.app

/** Jeden wiersz kosza. */
data class TrashItem(val kind: String, val id: String, val title: String, val subtitle: String, val daysLeft: Int)
