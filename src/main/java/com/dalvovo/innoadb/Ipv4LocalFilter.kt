/*
 * Predicate that hands each address to HeadUnitIpv6Finder.isLocalIpv4Address.
 */
package com.dalvovo.innoadb

object Ipv4LocalFilter : (String) -> Boolean {
    override fun invoke(ip: String): Boolean = HeadUnitIpv6Finder.isLocalIpv4Address(ip)
}
