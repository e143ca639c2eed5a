/*
 * Binds a context and phone number into a callback that calls openPhoneLink.
 */
package com.dalvovo.innoadb

import android.content.Context

internal class AboutPhoneLinkAction(
    private val context: Context,
    private val phone: String,
) : () -> Unit {
    override fun invoke() {
        openPhoneLink(context, phone)
    }
}
