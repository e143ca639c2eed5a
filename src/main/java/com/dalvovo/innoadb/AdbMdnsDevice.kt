package com.dalvovo.innoadb

/**
 * Data class equality means two discoveries with identical fields compare equal and collapse in
 * sets.
 */
data class AdbMdnsDevice(
    val serviceName: String,
    val serviceType: String,
    val host: String,
    val port: Int,
    val isPairing: Boolean,
) {
    /** Pre-formatted "host:port" — handles IPv6 literals by wrapping in brackets. */
    val address: String
        get() = if (host.contains(":") && !host.startsWith("[") && !host.contains(".")) {
            "[$host]:$port"
        } else {
            "$host:$port"
        }
}
