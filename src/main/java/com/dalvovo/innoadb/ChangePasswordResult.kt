/*
 * Carries whether a password change succeeded, together with a message.
 */
package com.dalvovo.innoadb

internal data class ChangePasswordResult(val success: Boolean, val message: String)
