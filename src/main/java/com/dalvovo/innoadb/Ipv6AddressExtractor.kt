/*
 * Keeps the text before the first space, then drops any "%" scope suffix, so "fe80::1%wlan0 dev"
 * becomes "fe80::1".
 */
package com.dalvovo.innoadb

object Ipv6AddressExtractor : (String) -> String {
    override fun invoke(line: String): String = line.substringBefore(" ").substringBefore("%")
}
