package pe.talvelix.app

import kotlin.Triple
import kotlin.comparisons.compareValues

/** Ordena tripletas por su segundo valor (Double), de mayor a menor. */
class DuenoActivityInicioSortedByDescending2<T> : Comparator<T> {
    /**
     * Passing b first makes it descending. Non-Triple items or non-Double second values throw
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as Triple<*, *, *>).second as Double, (a as Triple<*, *, *>).second as Double)
}
