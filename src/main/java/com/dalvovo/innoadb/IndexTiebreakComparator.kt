/*
 * Wraps another interface comparator and, when it returns zero, orders the two interfaces by
 * ascending index, so the lower index comes first.
 */
package com.dalvovo.innoadb

import java.net.NetworkInterface
import java.util.Comparator

import kotlin.comparisons.compareValues

class IndexTiebreakComparator(
    private val comparator: Comparator<NetworkInterface>
) : Comparator<NetworkInterface> {
    override fun compare(o1: NetworkInterface, o2: NetworkInterface): Int {
        val result = comparator.compare(o1, o2)
        return if (result != 0) result else compareValues(o1.index, o2.index)
    }
}
