/*
 * Binds a context and email address into a callback that calls openEmailLink.
 */
package com.dalvovo.innoadb

import android.content.Context

internal class AboutEmailLinkAction(
    private val context: Context,
    private val email: String,
) : () -> Unit {
    override fun invoke() {
        openEmailLink(context, email)
    }
}
