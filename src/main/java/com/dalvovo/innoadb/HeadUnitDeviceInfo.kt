package com.dalvovo.innoadb

/**
 * Identifies a HeadUnit device by [deviceId], with optional [extraLines] of
 * additional details.
 */
data class HeadUnitDeviceInfo(
    val deviceId: String,
    val extraLines: List<String> = emptyList(),
)
