/*
 * Keeps the earlier comparator's order and breaks its ties by natural String order; for example,
 * "fe80::2" comes before "fe80::a".
 */
package com.dalvovo.innoadb

import java.util.Comparator
import kotlin.comparisons.compareValues

class StringTiebreakComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = previousComparator.compare(o1, o2)
        return if (previousCompare != 0) previousCompare else compareValues(o1 as String, o2 as String)
    }
}
