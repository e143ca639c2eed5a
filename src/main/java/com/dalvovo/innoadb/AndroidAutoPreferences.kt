/*
 * Keeps the hotspot settings, a selected Bluetooth device, a cached resolved host tied to an SSID,
 * and widget flags in one private SharedPreferences file, which every accessor opens by
 * PREFS_NAME. Writes use apply(), so later reads in the same process see them at once while the
 * disk write happens later. The SSID, password and user-selected getters first run a one-time
 * migration that resets a known legacy SSID and password pair. setHotspotConfig and
 * clearHotspotConfig set the migration flag, so values the user saves are never reset afterwards.
 * The resolved-host cache stores the SSID it was found on and returns its host only for that SSID.
 */
package com.dalvovo.innoadb

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.SystemClock

object AndroidAutoPreferences {
    private const val PREFS_NAME = "android_auto_preferences"
    private const val KEY_HOTSPOT_SSID = "headunit_hotspot_ssid"
    private const val KEY_HOTSPOT_PASSWORD = "headunit_hotspot_password"
    private const val KEY_HOTSPOT_HOST = "headunit_hotspot_host"
    private const val KEY_HOTSPOT_PORT = "headunit_hotspot_port"
    private const val KEY_LAST_RESOLVED_HEADUNIT_HOST = "last_resolved_headunit_host"
    private const val KEY_LAST_RESOLVED_HEADUNIT_SSID = "last_resolved_headunit_ssid"
    private const val KEY_WIDGET_CONNECTION_ACTIVE = "widget_connection_active"

    private const val KEY_LEGACY_GEELY_MIGRATED = "legacy_geely_default_migrated"

    private const val KEY_HOTSPOT_AUTO_START = "headunit_hotspot_auto_start"
    private const val KEY_HOTSPOT_USER_SELECTED = "headunit_hotspot_user_selected"

    private const val KEY_BLUETOOTH_ADDRESS = "bluetooth_auto_start_address"
    private const val KEY_BLUETOOTH_NAME = "bluetooth_auto_start_name"
    const val DEFAULT_HEADUNIT_SSID = ""
    const val DEFAULT_HEADUNIT_PASSWORD = ""
    const val DEFAULT_HEADUNIT_HOST = ""
    private const val DEFAULT_HEADUNIT_PORT = 5288
    private const val LEGACY_DEFAULT_HEADUNIT_SSID = "GeelyGHU"
    private const val LEGACY_DEFAULT_HEADUNIT_PASSWORD = "GeelyGHU5288"

    /**
     * Returns an empty string when no device is selected, and shouldAutoStartFor treats a blank
     * value as "no selection".
     */
    fun getSelectedBluetoothAddress(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_BLUETOOTH_ADDRESS, "").orEmpty()
    }

    fun getSelectedBluetoothName(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_BLUETOOTH_NAME, "").orEmpty()
    }

    /**
     * Name and address go through one editor, so they are committed together; the address is kept
     * as given because matching ignores case.
     */
    fun setSelectedBluetoothDevice(context: Context, name: String, address: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_BLUETOOTH_NAME, name)
            .putString(KEY_BLUETOOTH_ADDRESS, address)
            .apply()
    }

    fun clearSelectedBluetoothDevice(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_BLUETOOTH_NAME)
            .remove(KEY_BLUETOOTH_ADDRESS)
            .apply()
    }

    /**
     * Returns true if Android Auto should be auto-started for the given Bluetooth device.
     * Only auto-starts when a device is explicitly selected and matches.
     */
    fun shouldAutoStartFor(context: Context, device: BluetoothDevice?): Boolean {
        val savedAddress = getSelectedBluetoothAddress(context)
        // Returning before the device is read means that a null or unreadable incoming address,
        // which becomes an empty string, can never match an empty selection.
        if (savedAddress.isBlank()) return false
        // Reading the address may throw; treat that like a missing device
        val incomingAddress = try { device?.address ?: "" } catch (_: Throwable) { "" }
        // For example, a saved "AA:BB:CC:DD:EE:FF" matches a device that reports
        // "aa:bb:cc:dd:ee:ff".
        return incomingAddress.equals(savedAddress, ignoreCase = true)
    }

    /**
     * Returns true only when this call actually reset the stored values; every later call returns
     * false after a single boolean lookup.
     */
    fun migrateLegacyGeelyDefaults(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_LEGACY_GEELY_MIGRATED, false)) {
            return false
        }

        val ssid = prefs.getString(KEY_HOTSPOT_SSID, null)?.trim().orEmpty()
        val password = prefs.getString(KEY_HOTSPOT_PASSWORD, null).orEmpty()
        // The reset happens only when the SSID equals the legacy SSID, ignoring case and
        // surrounding whitespace, and the password is blank or exactly the legacy password; a
        // custom password keeps the stored config.
        val shouldResetLegacyDefault =
            ssid.equals(LEGACY_DEFAULT_HEADUNIT_SSID, ignoreCase = true) &&
                (password.isBlank() || password == LEGACY_DEFAULT_HEADUNIT_PASSWORD)

        // The flag is written before the decision, so a config that doesn't match is checked only
        // once and is never reconsidered.
        prefs.edit()
            .putBoolean(KEY_LEGACY_GEELY_MIGRATED, true)
            .apply()

        if (!shouldResetLegacyDefault) {
            return false
        }

        // Also clears the user-selected flag, so hasUserSelectedHotspot reports false after a
        // reset.
        prefs.edit()
            .putString(KEY_HOTSPOT_SSID, DEFAULT_HEADUNIT_SSID)
            .putString(KEY_HOTSPOT_PASSWORD, DEFAULT_HEADUNIT_PASSWORD)
            .putString(KEY_HOTSPOT_HOST, DEFAULT_HEADUNIT_HOST)
            .putInt(KEY_HOTSPOT_PORT, DEFAULT_HEADUNIT_PORT)
            .putBoolean(KEY_HOTSPOT_USER_SELECTED, false)
            .apply()
        return true
    }

    fun hasUserSelectedHotspot(context: Context): Boolean {
        // Migrating first means the flag already reflects a reset when legacy values were stored.
        migrateLegacyGeelyDefaults(context)
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_HOTSPOT_USER_SELECTED, false)
    }

    fun getHotspotSsid(context: Context): String {
        migrateLegacyGeelyDefaults(context)
        // The stored SSID is trimmed, and a missing, empty or whitespace-only value falls back to
        // DEFAULT_HEADUNIT_SSID.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_HOTSPOT_SSID, null)
            ?.trim()
            ?.ifBlank { DEFAULT_HEADUNIT_SSID }
            ?: DEFAULT_HEADUNIT_SSID
    }

    fun getHotspotPassword(context: Context): String {
        migrateLegacyGeelyDefaults(context)
        // Unlike the SSID, the password is not trimmed, which matches setHotspotConfig storing it
        // as given.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_HOTSPOT_PASSWORD, DEFAULT_HEADUNIT_PASSWORD)
            .orEmpty()
    }

    fun getHotspotHost(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_HOTSPOT_HOST, DEFAULT_HEADUNIT_HOST)
            .orEmpty()
    }

    fun getLastResolvedHeadUnitHost(context: Context): String {
        // Looks up the cache for the currently configured SSID.
        val targetSsid = getHotspotSsid(context)
        return getLastResolvedHeadUnitHost(context, targetSsid)
    }

    fun getLastResolvedHeadUnitHost(context: Context, ssid: String): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cachedSsid = prefs.getString(KEY_LAST_RESOLVED_HEADUNIT_SSID, "").orEmpty()
        val cachedHost = prefs.getString(KEY_LAST_RESOLVED_HEADUNIT_HOST, "").orEmpty()
        if (cachedHost.isBlank()) {
            return ""
        }
        if (cachedSsid.isBlank()) {
            return cachedHost
        }
        return if (cachedSsid.equals(ssid.trim(), ignoreCase = true)) cachedHost else ""
    }

    fun setLastResolvedHeadUnitHost(context: Context, host: String) {
        val targetSsid = getHotspotSsid(context)
        setLastResolvedHeadUnitHost(context, targetSsid, host)
    }

    fun setLastResolvedHeadUnitHost(context: Context, ssid: String, host: String) {
        val normalizedHost = host.trim()
        val normalizedSsid = ssid.trim()
        // A blank host is ignored, so a blank value never erases a cached entry.
        if (normalizedHost.isBlank()) {
            return
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_RESOLVED_HEADUNIT_HOST, normalizedHost)
            .putString(KEY_LAST_RESOLVED_HEADUNIT_SSID, normalizedSsid)
            .apply()
    }

    fun clearLastResolvedHeadUnitHost(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_LAST_RESOLVED_HEADUNIT_HOST)
            .remove(KEY_LAST_RESOLVED_HEADUNIT_SSID)
            .apply()
    }

    /**
     * Always returns DEFAULT_HEADUNIT_PORT, and overwrites a stored value that differs, so a read
     * also repairs the stored port.
     */
    fun getHotspotPort(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val port = prefs.getInt(KEY_HOTSPOT_PORT, DEFAULT_HEADUNIT_PORT)
        if (port != DEFAULT_HEADUNIT_PORT) {
            prefs.edit().putInt(KEY_HOTSPOT_PORT, DEFAULT_HEADUNIT_PORT).apply()
        }
        return DEFAULT_HEADUNIT_PORT
    }

    fun isHotspotAutoStartEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_HOTSPOT_AUTO_START, false)
    }

    fun setHotspotAutoStartEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_HOTSPOT_AUTO_START, enabled)
            .apply()
    }

    /**
     * Writes the SSID, password, host, port, auto-start, user-selected and migration flags in one
     * apply. autoStart defaults to the stored setting, so callers that omit it keep that setting.
     */
    fun setHotspotConfig(
        context: Context,
        ssid: String,
        password: String,
        host: String,
        port: Int,
        autoStart: Boolean = isHotspotAutoStartEnabled(context)
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_HOTSPOT_SSID, ssid.trim())
            .putString(KEY_HOTSPOT_PASSWORD, password)
            .putString(KEY_HOTSPOT_HOST, host.trim())
            .putInt(KEY_HOTSPOT_PORT, DEFAULT_HEADUNIT_PORT)
            .putBoolean(KEY_HOTSPOT_AUTO_START, autoStart)
            .putBoolean(KEY_HOTSPOT_USER_SELECTED, ssid.trim().isNotBlank())
            .also { editor ->
                if (host.trim().isNotBlank()) {
                    // A non-blank host seeds the cache for this SSID. A blank host with a blank
                    // SSID clears the cache. A blank host with a non-blank SSID leaves any old
                    // entry, which is then returned only if its SSID matches.
                    editor.putString(KEY_LAST_RESOLVED_HEADUNIT_HOST, host.trim())
                    editor.putString(KEY_LAST_RESOLVED_HEADUNIT_SSID, ssid.trim())
                } else if (ssid.trim().isBlank()) {
                    editor.remove(KEY_LAST_RESOLVED_HEADUNIT_HOST)
                    editor.remove(KEY_LAST_RESOLVED_HEADUNIT_SSID)
                }
            }
            .putBoolean(KEY_LEGACY_GEELY_MIGRATED, true)
            .apply()
    }

    /**
     * Forces auto-start off instead of keeping the stored setting, and goes through
     * setHotspotConfig so the same trimming, cache handling and migration flag apply.
     */
    fun resetHotspotConfigToDefaults(context: Context) {
        setHotspotConfig(
            context = context,
            ssid = DEFAULT_HEADUNIT_SSID,
            password = DEFAULT_HEADUNIT_PASSWORD,
            host = DEFAULT_HEADUNIT_HOST,
            port = DEFAULT_HEADUNIT_PORT,
            autoStart = false
        )
    }

    /**
     * Writes empty strings directly, always removes the resolved-host cache and sets the migration
     * flag, so the legacy reset never runs after a clear.
     */
    fun clearHotspotConfig(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_HOTSPOT_SSID, "")
            .putString(KEY_HOTSPOT_PASSWORD, "")
            .putString(KEY_HOTSPOT_HOST, "")
            .putInt(KEY_HOTSPOT_PORT, DEFAULT_HEADUNIT_PORT)
            .putBoolean(KEY_HOTSPOT_AUTO_START, false)
            .putBoolean(KEY_HOTSPOT_USER_SELECTED, false)
            .remove(KEY_LAST_RESOLVED_HEADUNIT_HOST)
            .remove(KEY_LAST_RESOLVED_HEADUNIT_SSID)
            .putBoolean(KEY_LEGACY_GEELY_MIGRATED, true)
            .apply()
    }

    @Volatile
    private var lastWidgetToggleAtMs: Long = 0L

    /**
     * Accepts at most one widget/service toggle per [cooldownMs].
     */
    @Synchronized
    fun acceptWidgetToggleClick(context: Context, cooldownMs: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        // With cooldownMs 1000 and a last accept at 5000: now 5400 gives a difference of 400,
        // which is in range, so the click is rejected; now 6000 gives 1000, which is outside 0
        // until 1000, so it is accepted.
        if (lastWidgetToggleAtMs != 0L && now - lastWidgetToggleAtMs in 0 until cooldownMs) {
            return false
        }
        lastWidgetToggleAtMs = now
        return true
    }

    fun shouldAutoStartHotspotHelper(context: Context): Boolean {
        return isHotspotAutoStartEnabled(context)
    }

    /**
     * A persisted flag, written only through setWidgetConnectionActive, that defaults to false.
     */
    fun isWidgetConnectionActive(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_WIDGET_CONNECTION_ACTIVE, false)
    }

    fun setWidgetConnectionActive(context: Context, active: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_WIDGET_CONNECTION_ACTIVE, active)
            .apply()
    }
}
