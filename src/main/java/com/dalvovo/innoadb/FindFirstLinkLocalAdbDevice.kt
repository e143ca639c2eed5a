package com.dalvovo.innoadb

import android.content.Context
import kotlinx.coroutines.flow.firstOrNull

/**
 * Runs mDNS discovery of ADB connect devices and returns the first device whose
 * resolved host (without scope id) is an IPv6 link-local address.
 */
suspend fun findFirstLinkLocalAdbDevice(appContext: Context): AdbMdnsDevice? {
    return AdbMdnsDiscovery(appContext).discoverAdbConnectDevices().firstOrNull { device ->
        val host = ScopedSocketAddress.normalizeHost(device.host).substringBefore("%")
        // A colon is required, so IPv4 hosts never match.
        host.contains(":") &&
            HeadUnitIpv6Finder.isLinkLocalIpv6Host(host)
    }
}
