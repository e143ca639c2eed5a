/*
 * Lowercases an address with the root locale, so the result does not depend on the device locale.
 */
package com.dalvovo.innoadb

import java.util.Locale

object Ipv6Lowercase : (String) -> String {
    override fun invoke(ip: String): String = ip.lowercase(Locale.ROOT)
}
