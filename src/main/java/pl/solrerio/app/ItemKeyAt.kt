package pl.solrerio.app

// Klucz pozycji listy wyznaczany na podstawie elementu o danym indeksie.
class ItemKeyAt<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
