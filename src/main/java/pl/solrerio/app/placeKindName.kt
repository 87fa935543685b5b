package pl.solrerio.app

/** Nazwa rodzaju miejsca na listach i w kategoriach ("jak Obiekt" / "jak POI"). */
fun placeKindName(kind: String): String = when (kind) {
    "farm" -> "Obiekt"; "home" -> "Dom"; "lodging" -> "Nocleg"; else -> "POI"
}
