/*
 * Predicate that is true when a line contains " FAILED", ignoring case.
 */
package com.dalvovo.innoadb

object Ipv6FailedFilter : (String) -> Boolean {
    override fun invoke(line: String): Boolean = line.contains(" FAILED", ignoreCase = true)
}
