/*
 * Describes one network interface; for name "wlan0" and index 3, label gives "wlan0  #3".
 */
package com.dalvovo.innoadb

data class NetworkInterfaceInfo(
    val name: String,
    val displayName: String,
    val index: Int,
    val addresses: List<String>
) {
    val label: String get() = "$name  #$index"
}
