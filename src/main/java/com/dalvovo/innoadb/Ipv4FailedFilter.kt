/*
 * Predicate that is true when a line contains " FAILED" or " INCOMPLETE", ignoring case.
 */
package com.dalvovo.innoadb

object Ipv4FailedFilter : (String) -> Boolean {
    override fun invoke(line: String): Boolean =
        line.contains(" FAILED", ignoreCase = true) || line.contains(" INCOMPLETE", ignoreCase = true)
}
