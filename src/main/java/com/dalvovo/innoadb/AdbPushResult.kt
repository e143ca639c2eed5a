/*
 * Carries the outcome of a push to a remote path, with a message.
 */
package com.dalvovo.innoadb

data class AdbPushResult(
    val success: Boolean,
    val message: String,
    val remotePath: String
)
