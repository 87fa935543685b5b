package pl.solrerio.app

/** Porównuje stringi malejąco. */
private class DescendingStringComparator : Comparator<String> {
    /**
     * Arguments are swapped to sort descending, so "b" precedes "a".
     */
    override fun compare(a: String, b: String): Int = b.compareTo(a)
}
