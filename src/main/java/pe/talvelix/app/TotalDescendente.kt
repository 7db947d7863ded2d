package pe.talvelix.app

/** Ordena tripletas por su segundo valor (Double), de mayor a menor. */
class TotalDescendente : Comparator<Triple<*, Double, *>> {
    /**
     * Comparing b before a gives descending order.
     */
    override fun compare(a: Triple<*, Double, *>, b: Triple<*, Double, *>): Int =
        compareValues(b.second, a.second)
}
