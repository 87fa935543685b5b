package pl.solrerio.app

/** Narożnik, w którym umieszczany jest znacznik; nieznany klucz daje BL. */
enum class WmCorner(val key: String, val label: String, val top: Boolean, val left: Boolean) {
    TL("tl", "góra-lewo", true, true),
    TR("tr", "góra-prawo", true, false),
    BL("bl", "dół-lewo", false, true),
    BR("br", "dół-prawo", false, false);

    companion object {
        /**
         * Matching is case-sensitive, so null or an unknown key such as "TL" gives BL.
         */
        fun of(key: String?): WmCorner = entries.firstOrNull { it.key == key } ?: BL
    }
}
