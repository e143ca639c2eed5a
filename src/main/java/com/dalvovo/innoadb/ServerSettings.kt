package com.dalvovo.innoadb

import android.content.Context
import java.net.URL

/**
 * The one setting that points the shop and store URLs at another server: a base URL such as
 * http://127.0.0.1:8080 in the app's preferences replaces their scheme, host and port. Unset, the
 * given URLs stay.
 */
object ServerSettings {
    const val PREFS_NAME = "server_settings"
    const val KEY_BASE_URL = "server_base_url"

    fun url(context: Context, url: String): String {
        val base = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, "").orEmpty().trimEnd('/')
        return if (base.isBlank()) url else base + URL(url).file
    }
}
