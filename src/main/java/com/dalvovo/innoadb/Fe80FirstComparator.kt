/*
 * Sorts strings so that those starting with "fe80:", in any letter case, come before all others.
 */
package com.dalvovo.innoadb

import java.util.Comparator
import kotlin.comparisons.compareValues

class Fe80FirstComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // The arguments are swapped because compareValues puts false before true.
        return compareValues(
            (o2 as String).startsWith("fe80:", ignoreCase = true),
            (o1 as String).startsWith("fe80:", ignoreCase = true)
        )
    }
}
