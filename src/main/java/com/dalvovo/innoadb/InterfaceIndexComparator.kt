/*
 * Orders network interfaces by index, lowest first; for example, index 2 comes before index 5.
 */
package com.dalvovo.innoadb

import java.net.NetworkInterface
import java.util.Comparator
import kotlin.comparisons.compareValues

class InterfaceIndexComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o1 as NetworkInterface).index,
            (o2 as NetworkInterface).index
        )
    }
}
