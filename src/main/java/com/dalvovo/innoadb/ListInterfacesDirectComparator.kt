/*
 * Adds one rule to a comparator chain. The earlier comparator decides first, and only on a tie
 * does a name containing "direct" in any case win; for example, "p2p-direct0" beats "wlan0".
 */
package com.dalvovo.innoadb

import java.net.NetworkInterface
import java.util.Comparator
import kotlin.comparisons.compareValues

/** 이름에 "direct"가 포함된 인터페이스를 앞에 두는 비교기입니다. */
class ListInterfacesDirectComparator<T>(private val previousComparator: Comparator<T>) :
    Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = previousComparator.compare(o1, o2)
        // o2 is passed first so that true sorts before false.
        return if (previousCompare != 0) previousCompare else compareValues(
            (o2 as NetworkInterface).name.contains("direct", ignoreCase = true),
            (o1 as NetworkInterface).name.contains("direct", ignoreCase = true)
        )
    }
}
