/*
 * Binds a context and web address into a callback that calls openWebLink.
 */
package com.dalvovo.innoadb

import android.content.Context

internal class AboutWebLinkAction(
    private val context: Context,
    private val web: String,
) : () -> Unit {
    override fun invoke() {
        openWebLink(context, web)
    }
}
