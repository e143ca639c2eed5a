/*
 * Unlike the other name rules, this one takes no earlier comparator, so it ranks interfaces only
 * by isInterestingInterface on their names. Arguments are swapped so true sorts first.
 */
package com.dalvovo.innoadb

import java.net.NetworkInterface
import java.util.Comparator
import kotlin.comparisons.compareValues

/** [HeadUnitIpv6Finder.isInterestingInterface]가 true인 인터페이스를 앞에 두는 비교기입니다. */
class ListInterfacesInterestingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues(
            HeadUnitIpv6Finder.isInterestingInterface((o2 as NetworkInterface).name),
            HeadUnitIpv6Finder.isInterestingInterface((o1 as NetworkInterface).name)
        )
}
