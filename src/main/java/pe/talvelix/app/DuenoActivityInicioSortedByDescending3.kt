package pe.talvelix.app

import kotlin.Triple
import kotlin.comparisons.compareValues

/** Ordena tripletas por su segundo valor (Double), de mayor a menor. */
class DuenoActivityInicioSortedByDescending3<T> : Comparator<T> {
    /**
     * Arguments are swapped to sort descending. It throws ClassCastException unless the items are
     * Triples with a Double second.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as Triple<*, *, *>).second as Double, (a as Triple<*, *, *>).second as Double)
}
