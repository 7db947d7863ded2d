package pe.talvelix.app

import kotlin.Triple
import kotlin.comparisons.compareValues

/** Ordena tripletas por su segundo valor (Double), de mayor a menor. */
class DuenoActivityInicioSortedByDescending1<T> : Comparator<T> {
    /**
     * Comparing b before a gives descending order. Items that are not Triples with a Double second
     * value throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as Triple<*, *, *>).second as Double, (a as Triple<*, *, *>).second as Double)
}
