/*
 * Pairs a shell command's success flag with its output text.
 */
package com.dalvovo.innoadb

data class AdbShellResult(
    val success: Boolean,
    val output: String
)
