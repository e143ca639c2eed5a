/*
 * Builds an InetSocketAddress from a host string typed by the user, keeping the scope of IPv6
 * link-local addresses. The host is normalized first. Anything without a colon is treated as IPv4
 * or a hostname and resolved with InetAddress.getByName. IPv6 literals are parsed with
 * Os.inet_pton, and a scope is chosen in this order: forced index, forced interface name, the
 * embedded "%" suffix, then none.
 */
package com.dalvovo.innoadb

import android.system.Os
import android.system.OsConstants

import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface

object ScopedSocketAddress {
    fun create(
        host: String,
        port: Int,
        forcedInterfaceIndex: Int? = null,
        forcedInterfaceName: String? = null
    ): InetSocketAddress {
        val cleanHost = normalizeHost(host)
        require(cleanHost.isNotBlank()) { "Host is empty" }

        if (!cleanHost.contains(":")) {
            return InetSocketAddress(InetAddress.getByName(cleanHost), port)
        }

        // "fe80::1%wlan0" splits into "fe80::1" and "wlan0"; without "%" the embedded part is
        // empty.
        val rawIpv6 = cleanHost.substringBefore("%")
        val embeddedInterfacePart = cleanHost.substringAfter("%", "")
        val address = parseIpv6Literal(rawIpv6).address

        val finalIpv6 = when {
            forcedInterfaceIndex != null && forcedInterfaceIndex > 0 -> {
                // If building with the given scope throws, the address is rebuilt with scope 0
                // rather than failing.
                runCatching { Inet6Address.getByAddress(null, address, forcedInterfaceIndex) }
                    .getOrElse { Inet6Address.getByAddress(null, address, 0) }
            }
            !forcedInterfaceName.isNullOrBlank() -> {
                val nif = NetworkInterface.getByName(forcedInterfaceName)
                    ?: throw IllegalArgumentException("Network interface not found: $forcedInterfaceName")
                Inet6Address.getByAddress(null, address, nif)
            }
            embeddedInterfacePart.isNotBlank() -> {
                // A numeric suffix such as "%3" is used as a scope id; any other suffix is looked
                // up as an interface name.
                embeddedInterfacePart.toIntOrNull()?.let {
                    Inet6Address.getByAddress(null, address, it)
                } ?: run {
                    val nif = NetworkInterface.getByName(embeddedInterfacePart)
                        ?: throw IllegalArgumentException("Network interface not found: $embeddedInterfacePart")
                    Inet6Address.getByAddress(null, address, nif)
                }
            }
            else -> parseIpv6Literal(rawIpv6)
        }

        return InetSocketAddress(finalIpv6, port)
    }

    /**
     * Trims first, then strips one bracket pair and every space, LF and CR, so " [fe80::1%wlan0] "
     * becomes "fe80::1%wlan0".
     */
    fun normalizeHost(host: String): String {
        return host.trim()
            .removePrefix("[")
            .removeSuffix("]")
            .replace(" ", "")
            .replace("\n", "")
            .replace("\r", "")
    }

    private fun parseIpv6Literal(literal: String): InetAddress {
        // Bez DNS lookup-a.
        return Os.inet_pton(OsConstants.AF_INET6, literal)
            ?: throw IllegalArgumentException("Invalid IPv6 address: $literal")
    }
}
