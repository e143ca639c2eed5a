package com.dalvovo.innoadb

import java.net.NetworkInterface
import java.util.Collections

/**
 * Walks the JVM network interface list and produces a list of candidate
 * interfaces. Only interfaces in `up` state are reported (including loopback;
 * nothing is filtered out because of address type).
 */
object NetworkInterfaceUtils {

    /**
     * Returns the full list of up interfaces, sorted so the wlan/ap
     * interfaces come first.
     */
    fun listInterfaces(): List<NetworkInterfaceInfo> {
        // getNetworkInterfaces returns null when the machine has no interfaces at all, which is
        // reported as an empty list rather than an error.
        val rawInterfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()

        // Reading isUp can throw a SocketException, so an interface whose state cannot be read is
        // dropped instead of aborting the whole listing.
        val infos = Collections.list(rawInterfaces)
            .filter { runCatching { it.isUp }.getOrDefault(false) }
            .map { iface ->
                NetworkInterfaceInfo(
                    name = iface.name ?: "",
                    displayName = iface.displayName ?: iface.name ?: "",
                    index = iface.index,
                    addresses = iface.inetAddresses?.let { addrEnum ->
                        Collections.list(addrEnum).mapNotNull { addr ->
                            // Addresses without a textual host form are skipped.
                            addr.hostAddress
                        }
                    } ?: emptyList(),
                )
            }

        // Sort: wlan* first, then ap*, then eth*, then the rest; ties by name.
        return infos.sortedWith(compareBy({ info ->
            when {
                info.name.startsWith("wlan") -> 0
                info.name.startsWith("ap") -> 1
                info.name.startsWith("eth") -> 2
                else -> 3
            }
        }, { it.name }))
    }
}
