/*
 * Decides whether the app may be used by asking a remote endpoint which app versions are current
 * and comparing them with the installed version. checkGate reads the installed version code and
 * name, sends them with an app key over a GET request, parses the JSON reply and turns it into a
 * VersionGateResult. Any failure blocks use: a malformed endpoint, a connection error, a non-2xx
 * status, "success": false or an unparseable body. check is a thin wrapper that keeps only the
 * update details. The helper functions pick fallback fields and compare dotted version names.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Provjera verzije aplikacije.
 *
 * ─── PHP endpoint — primjer odgovora ─────────────────────────────────────────
 *
 *   {
 *     "success": true,
 *     "latest_version_code": 1,
 *     "min_version_code": 0,
 *     "force_update": false,
 *     "download_url": "https://www.store.example/",
 *     "changelog": "...",
 *     "message": ""
 *   }
 *
 * ─── Logika ───────────────────────────────────────────────────────────────────
 *
 *   forceUpdate = (minVersionCode > 0 && currentVersionCode < minVersionCode)
 *            || (forceUpdate && updateAvailable)
 */
object AppVersionRepository {

    private const val VERSION_ENDPOINT = "https://www.store.example/api/check_app_version.php"
    /**
     * Sent twice, as the app_key query parameter and as the X-App-Key header.
     */
    private const val APP_KEY = "YOUR_APP_KEY"

    /**
     * Update details. When checkGate builds one, updateAvailable is always true and downloadUrl
     * may be empty if the server sent no URL.
     */
    data class VersionCheckResult(
        val updateAvailable: Boolean,
        val forceUpdate: Boolean,
        val currentVersionCode: Long,
        val currentVersionName: String,
        val latestVersionCode: Long,
        val latestVersionName: String,
        val minVersionCode: Long,
        val message: String,
        val downloadUrl: String
    )

    /**
     * blockTitle and blockMessage are filled only when allowUse is false. update is null when no
     * update applies or the check failed.
     */
    data class VersionGateResult(
        /** Ako je true, korisnik može koristiti aplikaciju (nema obavezne nadogradnje). */
        val allowUse: Boolean,
        val update: VersionCheckResult? = null,
        val blockTitle: String = "",
        val blockMessage: String = ""
    )

    /**
     * Provjerava verziju prije dozvole korištenja aplikacije.
     * Ako internet nije dostupan, korištenje aplikacije je strogo zabranjeno.
     */
    fun checkGate(context: Context): VersionGateResult {
        /**
         * This runs before any package lookup or network work, so a non-HTTP endpoint blocks use
         * without a request being made.
         */
        if (!VERSION_ENDPOINT.startsWith("http://") && !VERSION_ENDPOINT.startsWith("https://")) {
            return VersionGateResult(
                allowUse = false,
                blockTitle = "Version check is not configured",
                blockMessage = "Version check endpoint is not configured correctly in the app."
            )
        }

        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        /**
         * longVersionCode is used on API 28 and newer, and the int versionCode widened to Long
         * before that.
         */
        val currentVersionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        /**
         * A null versionName falls back to the code's digits, so the header and the name
         * comparison always have a value.
         */
        val currentVersionName = packageInfo.versionName ?: currentVersionCode.toString()

        val connection = try {
            val baseUrl = URL(buildEndpointUrl(context))
            // Any exception while building the URL, opening the connection or setting its
            // properties is reported as no internet.
            val networkConnection = MobileDataNetworkHelper.openHttpConnection(context, baseUrl)
            networkConnection.requestMethod = "GET"
            // Timeouts here surface later as SocketTimeoutException and are reported as no
            // internet.
            networkConnection.connectTimeout = 8000
            networkConnection.readTimeout = 10000
            networkConnection.setRequestProperty("Accept", "application/json")
            networkConnection.setRequestProperty("Cache-Control", "no-cache")
            networkConnection.setRequestProperty("X-App-Key", APP_KEY)
            networkConnection.setRequestProperty("X-App-Version-Code", currentVersionCode.toString())
            networkConnection.setRequestProperty("X-App-Version-Name", currentVersionName)
            networkConnection
        } catch (e: Exception) {
            // Strogo: bez interneta nema provjere verzije = nema korištenja aplikacije
            return VersionGateResult(
                allowUse = false,
                blockTitle = "No internet connection",
                blockMessage = "Internet connection is required to verify the app version before launch. Connect to the internet and try again."
            )
        }

        return try {
            // Reading responseCode sends the request, so network errors first appear here and fall
            // into the catches below.
            val code = connection.responseCode
            if (code !in 200..299) {
                return VersionGateResult(
                    allowUse = false,
                    blockTitle = "Version check failed",
                    blockMessage = "Server returned an error ($code). Connect to the internet and try again."
                )
            }

            val body = connection.inputStream.bufferedReader().use { reader -> reader.readText() }
            var json = JSONObject(body)

            // A reply without a "success" key counts as success. Only an explicit false blocks
            // use, and the server's message is shown when it has one.
            if (!json.optBoolean("success", true)) {
                val msg = json.optString("message", "Server did not confirm the app version.")
                return VersionGateResult(
                    allowUse = false,
                    blockTitle = "Version check failed",
                    blockMessage = msg
                )
            }

            // If the reply wraps its data in an "app" object, every later field, including
            // changelog and download URL, is read from that object.
            json.optJSONObject("app")?.let { json = it }

            // optString gives "" for missing keys, so the first non-blank alias wins. With none
            // present the current name is used, and the name comparison then yields 0.
            val latestName = firstNonBlank(
                json.optString("latest_version"),
                json.optString("latestVersionName"),
                json.optString("version"),
                currentVersionName
            )
            // Zero means no code was given. For example, latest_version_code 0 with
            // latestVersionCode 9 gives 9.
            val latestVersionCode = firstPositiveLong(
                json.optLong("latest_version_code", 0L),
                json.optLong("latestVersionCode", 0L),
                json.optLong("version_code", 0L)
            )
            val minVersionCode = firstPositiveLong(
                json.optLong("min_version_code", 0L),
                json.optLong("minVersionCode", 0L)
            )
            // force_update wins when present. "mandatory" is consulted only as its default.
            val serverForceUpdate = json.optBoolean(
                "force_update",
                json.optBoolean("mandatory", false)
            )
            // Either signal suffices. For example, with latest code absent, latest "1.3" against
            // current "1.2.0" compares [1,3] with [1,2,0] and gives an update.
            val updateAvailable =
                (latestVersionCode > 0L && latestVersionCode > currentVersionCode) ||
                        compareVersions(latestName, currentVersionName) > 0
            // For example, with min 7 and current 5, the update is forced even if the latest code
            // is not above 5. A server force flag alone forces nothing without an available
            // update.
            val forceUpdate =
                (minVersionCode > 0L && currentVersionCode < minVersionCode) ||
                        (serverForceUpdate && updateAvailable)

            // An unmet minimum blocks use even when no newer version is named.
            if (!updateAvailable && !forceUpdate) {
                return VersionGateResult(allowUse = true)
            }

            // latestVersionCode falls back to the current code when the server gave none, so the
            // field is never 0.
            val updateResult = VersionCheckResult(
                updateAvailable = true,
                forceUpdate = forceUpdate,
                currentVersionCode = currentVersionCode,
                currentVersionName = currentVersionName,
                latestVersionCode = if (latestVersionCode > 0L) latestVersionCode else currentVersionCode,
                latestVersionName = latestName,
                minVersionCode = minVersionCode,
                message = firstNonBlank(
                    json.optString("changelog"),
                    json.optString("message"),
                    if (forceUpdate) "A mandatory new app version is available."
                    else "A new app version is available."
                ),
                downloadUrl = firstNonBlank(
                    json.optString("download_url"),
                    json.optString("downloadUrl")
                )
            )

            // A forced update blocks use but still carries the update details, so the download
            // link can be offered.
            if (forceUpdate) {
                VersionGateResult(
                    allowUse = false,
                    update = updateResult,
                    blockTitle = "Obavezna nadogradnja",
                    blockMessage = updateResult.message
                )
            } else {
                VersionGateResult(allowUse = true, update = updateResult)
            }
        } catch (_: UnknownHostException) {
            VersionGateResult(
                allowUse = false,
                blockTitle = "No internet connection",
                blockMessage = "Internet connection is required to verify the app version before launch. Connect to the internet and try again."
            )
        } catch (_: SocketTimeoutException) {
            VersionGateResult(
                allowUse = false,
                blockTitle = "No internet connection",
                blockMessage = "Internet connection is required to verify the app version before launch. Connect to the internet and try again."
            )
        } catch (_: IOException) {
            VersionGateResult(
                allowUse = false,
                blockTitle = "No internet connection",
                blockMessage = "Internet connection is required to verify the app version before launch. Connect to the internet and try again."
            )
        } catch (e: Exception) {
            // Covers non-IOException failures, such as a body that is not valid JSON.
            VersionGateResult(
                allowUse = false,
                blockTitle = "Version check failed",
                blockMessage = "Unable to check app version. Connect to the internet and try again."
            )
        } finally {
            // Runs on every path, including the early returns inside the try.
            connection.disconnect()
        }
    }

    /**
     * Returns null both when no update applies and when the check failed, so callers cannot tell
     * these apart.
     */
    fun check(context: Context): VersionCheckResult? = checkGate(context).update

    private fun buildEndpointUrl(context: Context): String {
        // The separator is chosen from VERSION_ENDPOINT before it is passed through
        // ServerSettings.url. The key is URL-encoded as UTF-8.
        val separator = if (VERSION_ENDPOINT.contains("?")) "&" else "?"
        return "${ServerSettings.url(context, VERSION_ENDPOINT)}${separator}app_key=${URLEncoder.encode(APP_KEY, "UTF-8")}"
    }

    private fun firstNonBlank(vararg values: String): String {
        // Returns "" when every value is blank.
        return values.firstOrNull { it.isNotBlank() }.orEmpty()
    }

    private fun firstPositiveLong(vararg values: Long): Long {
        // Zero and negative values are skipped. Returns 0 when none is positive.
        return values.firstOrNull { it > 0L } ?: 0L
    }

    /**
     * Porediti verzije: "1.2.3" vs "1.3.0"
     * Vraća > 0 ako je remote novija, 0 ako su iste, < 0 ako je lokalna novija.
     */
    private fun compareVersions(remote: String, local: String): Int {
        // For example, "v1.2.3-beta" splits into 1, 2, 3 and "beta". "beta" has no digits and is
        // dropped, and "rc2" would keep 2. Digit runs too large for Int are also dropped.
        fun extractVersionParts(v: String): List<Int> {
            return v.trim()
                .removePrefix("v")
                .removePrefix("V")
                .split('.', '-', '_')
                .mapNotNull { part ->
                    part.filter { it.isDigit() }.toIntOrNull()
                }
        }

        val remoteParts = extractVersionParts(remote)
        val localParts = extractVersionParts(local)

        // Missing parts count as 0, so "1.2" equals "1.2.0". The first differing part decides the
        // result.
        val maxLen = maxOf(remoteParts.size, localParts.size)
        for (i in 0 until maxLen) {
            val r = remoteParts.getOrElse(i) { 0 }
            val l = localParts.getOrElse(i) { 0 }
            if (r != l) return r.compareTo(l)
        }
        return 0
    }
}
