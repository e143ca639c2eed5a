/*
 * Returns the first IPV4_REGEX match in a line, or null when nothing matches.
 */
package com.dalvovo.innoadb

object Ipv4FirstMatch : (String) -> String? {
    override fun invoke(line: String): String? =
        HeadUnitIpv6Finder.IPV4_REGEX.find(line)?.value
}
