/*
 * Wraps an earlier comparator and, only when it returns a tie, puts network interfaces whose name
 * contains "wifi" (any case) first.
 */
package com.dalvovo.innoadb

import java.net.NetworkInterface
import java.util.Comparator
import kotlin.comparisons.compareValues

class FindBestInterfaceWifiComparator<T>(private val previousComparator: Comparator<T>) :
    Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = previousComparator.compare(o1, o2)
        // o2 is passed before o1 so that a matching name (true) sorts earlier.
        return if (previousCompare != 0) previousCompare else compareValues(
            (o2 as NetworkInterface).name.contains("wifi", ignoreCase = true),
            (o1 as NetworkInterface).name.contains("wifi", ignoreCase = true)
        )
    }
}
