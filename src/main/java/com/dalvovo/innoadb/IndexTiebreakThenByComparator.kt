/*
 * Applies the given comparator first and, only on a tie, orders network interfaces by ascending
 * index, so interfaces that rank equal still get a fixed order.
 */
package com.dalvovo.innoadb

import java.net.NetworkInterface
import java.util.Comparator
import kotlin.comparisons.compareValues

class IndexTiebreakThenByComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = thenBy.compare(o1, o2)
        return if (previousCompare != 0) previousCompare else compareValues(
            (o1 as NetworkInterface).index,
            (o2 as NetworkInterface).index
        )
    }
}
