/*
 * Orders interfaces whose names contain "p2p" in any case before the others; two interfaces that
 * both match, or both don't, compare as equal.
 */
package com.dalvovo.innoadb

import java.net.NetworkInterface
import java.util.Comparator

import kotlin.comparisons.compareValues

class P2pDescendingComparator : Comparator<NetworkInterface> {
    override fun compare(o1: NetworkInterface, o2: NetworkInterface): Int =
        compareValues(
            o2.name.contains("p2p", ignoreCase = true),
            o1.name.contains("p2p", ignoreCase = true)
        )
}
