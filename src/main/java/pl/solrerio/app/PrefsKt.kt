@file:JvmName("PrefsKt")

package pl.solrerio.app

const val PREFS_NAME = "solrerio"

const val DEFAULT_SERVER = "https://tracker.example"

/** Poprzedni adres instancji; zapisany w ustawieniach jest zamieniany na [DEFAULT_SERVER]. */
const val OLD_SERVER = "https://tracker-old.example"

/** Adres zapasowy: dla [DEFAULT_SERVER] zwraca [OLD_SERVER], dla innych adresów null. */
fun fallbackServer(base: String): String? =
    if (base.trimEnd('/') == DEFAULT_SERVER) OLD_SERVER else null
