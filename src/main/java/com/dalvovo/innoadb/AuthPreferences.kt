/*
 * Keeps the login flag and username in a private SharedPreferences file, and moves any password
 * still stored there into LoginCredentialStore. setLoggedIn deletes the old password key on every
 * call. migrateLegacyPassword clears the login flag when LoginCredentialStore.save returns false.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.content.SharedPreferences

object AuthPreferences {
    private const val PREFS_NAME = "innostore_auth"
    private const val KEY_LOGGED_IN = "logged_in"
    private const val KEY_USERNAME = "username"
    private const val KEY_LEGACY_PASSWORD = "password"
    const val USERNAME = ""
    const val PASSWORD = ""

    fun isLoggedIn(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_LOGGED_IN, false)
    }

    fun getUsername(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_USERNAME, "") ?: ""
    }

    /**
     * Every call deletes the legacy password key, so any login or logout also finishes pending
     * cleanup; changes are written asynchronously through apply.
     */
    fun setLoggedIn(context: Context, loggedIn: Boolean, username: String = "") {
        val editor: SharedPreferences.Editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_LOGGED_IN, loggedIn)
        // A blank username keeps whatever name was stored before on a login and removes it on a
        // logout; a session that is not remembered still keeps its username.
        if (username.isNotBlank()) {
            editor.putString(KEY_USERNAME, username.trim())
        } else if (!loggedIn) {
            editor.remove(KEY_USERNAME)
        }
        editor.remove(KEY_LEGACY_PASSWORD)
        editor.apply()
    }

    /**
     * The password is copied only when both it and the trimmed username are non-blank, and the key
     * is then deleted even if the save failed. A blank password under an existing key is just
     * removed.
     */
    fun migrateLegacyPassword(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val username = prefs.getString(KEY_USERNAME, "")?.trim().orEmpty()
        val password = prefs.getString(KEY_LEGACY_PASSWORD, "").orEmpty()
        if (username.isNotBlank() && password.isNotBlank()) {
            val saved = LoginCredentialStore.save(context, username, password)
            prefs.edit().remove(KEY_LEGACY_PASSWORD).apply()
            if (!saved) {
                setLoggedIn(context, false)
            }
        } else if (prefs.contains(KEY_LEGACY_PASSWORD)) {
            prefs.edit().remove(KEY_LEGACY_PASSWORD).apply()
        }
    }
}
