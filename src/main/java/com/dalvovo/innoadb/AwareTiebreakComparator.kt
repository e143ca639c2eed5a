/*
 * Wraps another interface comparator and, only when it reports a tie, puts interfaces whose names
 * contain "aware" in any case first.
 */
package com.dalvovo.innoadb

import java.net.NetworkInterface
import java.util.Comparator

import kotlin.comparisons.compareValues

class AwareTiebreakComparator(
    private val comparator: Comparator<NetworkInterface>
) : Comparator<NetworkInterface> {
    override fun compare(o1: NetworkInterface, o2: NetworkInterface): Int {
        val result = comparator.compare(o1, o2)
        // The operands are swapped because compareValues ranks false before true, so a matching
        // name sorts first.
        return if (result != 0) result else compareValues(
            o2.name.contains("aware", ignoreCase = true),
            o1.name.contains("aware", ignoreCase = true)
        )
    }
}
