package pl.solrerio.app

/** Wynik wyszukania obszaru OSM: obrys, nazwa (może być null) i powierzchnia. */
class OsmArea(
    val ring: List<DoubleArray>,
    val name: String?,
    /** powierzchnia poligonu w m² */
    val areaM2: Double,
)
