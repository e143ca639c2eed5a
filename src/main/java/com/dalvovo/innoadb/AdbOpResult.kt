package com.dalvovo.innoadb

/**
 * Result of an ADB operation.
 *
 */
data class AdbOpResult(
    /** True if the operation succeeded; false otherwise. */
    val success: Boolean,
    /** A human-friendly message describing the outcome or the error. */
    val message: String
)
