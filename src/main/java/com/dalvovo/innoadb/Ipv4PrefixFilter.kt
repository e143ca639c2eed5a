/*
 * Predicate that accepts an address starting with any of the given prefixes; an empty prefix list
 * accepts every address.
 */
package com.dalvovo.innoadb

internal class Ipv4PrefixFilter(private val localPrefixes: List<String>) : (String) -> Boolean {
    override fun invoke(ip: String): Boolean {
        if (localPrefixes.isEmpty()) return true
        return localPrefixes.any { prefix -> ip.startsWith(prefix) }
    }
}
