/*
 * Function that strips leading and trailing whitespace from a line.
 */
package com.dalvovo.innoadb

object Ipv4Trim : (String) -> String {
    override fun invoke(line: String): String = line.trim()
}
