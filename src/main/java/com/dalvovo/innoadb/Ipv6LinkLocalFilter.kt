/*
 * Predicate that is true when a line starts with "fe80", ignoring case.
 */
package com.dalvovo.innoadb

object Ipv6LinkLocalFilter : (String) -> Boolean {
    override fun invoke(line: String): Boolean = line.startsWith("fe80", ignoreCase = true)
}
