/*
 * Holds the success flag and message returned by a sign-in request.
 */
package com.dalvovo.innoadb

internal data class MainLoginResult(
    val success: Boolean,
    val message: String
)
