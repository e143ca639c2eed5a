package com.dalvovo.innoadb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probes the HeadUnit's Telnet port as the finder probes its candidates: an fe80:: host through
 * the finder's interface choice, any other host with a plain connect.
 */
internal suspend fun testHeadUnitTelnetConnection(host: String): Boolean = withContext(Dispatchers.IO) {
    val iface = HeadUnitIpv6Finder.findBestInterfaceFor(host)
    if (iface != null) {
        HeadUnitIpv6Finder.isTelnetPortOpen(host, HeadUnitIpv6Finder.TELNET_PORT, iface, 1400) {}
    } else {
        HeadUnitIpv6Finder.isTcpPortOpen(host, HeadUnitIpv6Finder.TELNET_PORT, 1400) {}
    }
}
