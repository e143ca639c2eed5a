/*
 * Predicate that rejects empty lines and lines holding only whitespace.
 */
package com.dalvovo.innoadb

object Ipv4NotBlank : (String) -> Boolean {
    override fun invoke(line: String): Boolean = line.isNotBlank()
}
