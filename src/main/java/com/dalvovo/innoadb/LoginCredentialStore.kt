package com.dalvovo.innoadb

import android.content.Context

/**
 * The remembered sign-in, kept out of the innostore_auth file in a private preferences file of
 * its own.
 */
object LoginCredentialStore {
    private const val PREFS_NAME = "innostore_credentials"
    private const val KEY_USERNAME = "username"
    private const val KEY_PASSWORD = "password"

    data class Credentials(val username: String, val password: String)

    /** Returns false when the credentials could not be written. */
    fun save(context: Context, username: String, password: String): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_USERNAME, username.trim())
            .putString(KEY_PASSWORD, password)
            .commit()

    fun load(context: Context): Credentials? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val username = prefs.getString(KEY_USERNAME, "").orEmpty()
        val password = prefs.getString(KEY_PASSWORD, "").orEmpty()
        return if (username.isBlank() || password.isEmpty()) null else Credentials(username, password)
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
    }

    fun isRemembered(context: Context, username: String): Boolean =
        load(context)?.username.equals(username.trim(), ignoreCase = true)
}
