/*
 * Talks to the store backend with JSON over HTTP: it turns user-typed Store codes into one
 * canonical form, reserves a code to get one downloadable app, checks Free-app access, lists all
 * apps, downloads an APK into the cache with progress messages, and finally marks the code as
 * used. fetchApps records the last successful reservation in three volatile fields, and
 * downloadApk falls back on them when its ServerApp lacks a code, user or device, then clears them
 * after marking succeeds. The expected order is fetchApps, then downloadApk. Each response parser
 * tries several alternative field names in a fixed order, so servers with differently named fields
 * still fill the same ServerApp.
 */
package com.dalvovo.innoadb

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Singleton, so the reservation fields below are shared by every caller in the process.
 */
object ServerAppRepository {

    const val DEFAULT_ENDPOINT = "https://apps-backend.example/api/check_store_code.php"
    const val DEFAULT_LIST_ENDPOINT = "https://apps-backend.example/api/list_apps.php"

    private const val API_KEY = "YOUR_API_KEY"
    /**
     * Anchored and uppercase-only, so it matches just the canonical form that normalizeStoreCode
     * produces.
     */
    private val STORE_CODE_REGEX = Regex("^STORE-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")

    /**
     * Written by fetchApps only after the reserve request succeeds, and read by downloadApk when
     * an app id does not start with STORE-; blanked after markStoreCodeUsed returns.
     */
    @Volatile
    private var lastReservedStoreCode: String = ""

    /**
     * Fallback for ServerApp.reservedBy in downloadApk, set and cleared together with
     * lastReservedStoreCode, though each of the three fields is written separately.
     */
    @Volatile
    private var lastReservedUsedBy: String = ""

    /**
     * Fallback for ServerApp.reservedDeviceId in downloadApk, with the same lifetime as the two
     * fields above.
     */
    @Volatile
    private var lastReservedDeviceId: String = ""

    /**
     * size is -1 when unknown. id holds the Store code for fetchApps results, which is how
     * downloadApk finds the code to mark. requiresStoreCode decides whether downloadApk marks a
     * code at all.
     */
    data class ServerApp(
        val id: String,
        val name: String,
        val description: String = "",
        val version: String,
        val size: Long,
        val sizeLabel: String,
        val url: String,
        val packageName: String = "",
        val reservedBy: String = "",
        val reservedDeviceId: String = "",
        val requiresStoreCode: Boolean = true
    )

    /**
     * Returns STORE-XXXX-XXXX-XXXX or "" when no 12 characters can be found. For example, " store
     * abcd efgh ijkl" becomes "STORE-ABCD-EFGH-IJKL".
     */
    fun normalizeStoreCode(input: String): String {
        val upper = input.trim().uppercase(Locale.ROOT)

        /**
         * Not anchored, so a code embedded in longer text is still found, with dashes or
         * whitespace allowed between the groups.
         */
        val match = Regex("STORE[-\\s]*([A-Z0-9]{4})[-\\s]*([A-Z0-9]{4})[-\\s]*([A-Z0-9]{4})")
            .find(upper)

        if (match != null) {
            val first = match.groupValues[1]
            val second = match.groupValues[2]
            val third = match.groupValues[3]
            return "STORE-$first-$second-$third"
        }

        /**
         * Fallback for input without a separable STORE prefix: "abcd.efgh.ijkl" becomes
         * "ABCDEFGHIJKL" and is then grouped. Characters past the twelfth are dropped, and fewer
         * than twelve give "".
         */
        val clean = upper
            .replace(Regex("[^A-Z0-9]"), "")
            .removePrefix("STORE")
            .take(12)

        return if (clean.length == 12) {
            "STORE-${clean.substring(0, 4)}-${clean.substring(4, 8)}-${clean.substring(8, 12)}"
        } else {
            ""
        }
    }

    /**
     * Returns an error message or null when valid. It only trims and uppercases, so callers run
     * normalizeStoreCode first. An empty normalization result yields the "Enter the Store code."
     * message.
     */
    fun validateStoreCode(code: String): String? {
        val normalized = code.trim().uppercase(Locale.ROOT)

        return when {
            normalized.isBlank() -> "Enter the Store code."
            !STORE_CODE_REGEX.matches(normalized) ->
                "Store code must be in the STORE-XXXX-XXXX-XXXX format."
            else -> null
        }
    }

    /**
     * Sends a "reserve" request and returns a single-item list describing the app tied to the
     * code. Invalid input throws IllegalArgumentException, while server or response problems throw
     * IllegalStateException.
     */
    suspend fun fetchApps(
        context: Context,
        code: String,
        usedBy: String,
        selectedAppId: String? = null,
        deviceId: String
    ): List<ServerApp> {
        // A code that cannot be normalized becomes "", which validateStoreCode rejects.
        val validCode = normalizeStoreCode(code)

        validateStoreCode(validCode)?.let { message ->
            throw IllegalArgumentException(message)
        }

        val trimmedUsedBy = usedBy.trim()

        if (trimmedUsedBy.isBlank()) {
            throw IllegalArgumentException("Missing username for using this code.")
        }

        val trimmedDeviceId = deviceId.trim()

        if (trimmedDeviceId.isBlank()) {
            throw IllegalArgumentException("Missing HeadUnit device ID for using this code.")
        }

        // Throws on non-2xx status or success=false, so the reservation fields below are only
        // updated after the server accepted the reservation.
        val root = postStoreCode(
            context = context,
            storeCode = validCode,
            usedBy = trimmedUsedBy,
            mode = "reserve",
            selectedAppId = selectedAppId,
            deviceId = trimmedDeviceId
        )

        // Recorded before the app object is checked, so a response missing "app" still leaves
        // these fields set.
        lastReservedStoreCode = validCode
        lastReservedUsedBy = trimmedUsedBy
        lastReservedDeviceId = trimmedDeviceId

        val appObj = root.optJSONObject("app")
            ?: throw IllegalStateException("Server did not return app data.")

        // download_url wins over apk_url, which wins over url. A blank result from all three fails
        // the call.
        val url = appObj.optString("download_url", "")
            .ifBlank { appObj.optString("apk_url", "") }
            .ifBlank { appObj.optString("url", "") }
            .trim()

        if (url.isBlank()) {
            throw IllegalStateException("download_url is not configured for this Store code.")
        }

        val size = readAppSizeBytes(appObj)

        val requiresStoreCode = readRequiresStoreCode(appObj)

        // The normalized code becomes the id, which downloadApk recognizes by its STORE- prefix.
        return listOf(
            ServerApp(
                id = validCode,
                name = appObj.optString("name", "InnoStore app").ifBlank { "InnoStore app" },
                description = readAppDescription(appObj),
                version = appObj.optString("version", "")
                    .ifBlank { appObj.optString("app_version", "") },
                size = size,
                sizeLabel = appObj.optString("size_label", "")
                    .ifBlank { appObj.optString("app_size_label", "") }
                    .ifBlank { appObj.optString("size", "") }
                    .ifBlank { if (size > 0L) formatBytes(size) else "" },
                url = url,
                packageName = appObj.optString("package_name", "")
                    .ifBlank { appObj.optString("package", "") }
                    .ifBlank { appObj.optString("application_id", "") }
                    .trim(),
                reservedBy = trimmedUsedBy,
                reservedDeviceId = trimmedDeviceId,
                requiresStoreCode = requiresStoreCode
            )
        )
    }

    /**
     * Asks the server whether [usedBy] may install Free apps.
     * Returns the app sent back by the server, or null when it sends none.
     */
    suspend fun verifyFreeAppAccess(
        context: Context,
        usedBy: String,
        selectedAppId: String = "",
        deviceId: String = ""
    ): ServerApp? {
        // A blank user is rejected before any network call.
        val trimmedUsedBy = usedBy.trim()
        if (trimmedUsedBy.isBlank()) {
            throw IllegalArgumentException("Sign in with your registered e-mail to install Free apps.")
        }

        // The selected id becomes the result's id and the device id is only copied into it;
        // neither is sent in the request.
        val trimmedSelectedAppId = selectedAppId.trim()
        val trimmedDeviceId = deviceId.trim()

        // Throws IllegalStateException when the server refuses, so reaching the next line means
        // access was granted.
        val root = postFreeAppAccess(context, trimmedUsedBy)
        // Access granted without an "app" object yields null rather than an error.
        val appObj = root.optJSONObject("app") ?: return null

        val url = appObj.optString("download_url", "")
            .ifBlank { appObj.optString("apk_url", "") }
            .ifBlank { appObj.optString("url", "") }
            .trim()

        val size = readAppSizeBytes(appObj)

        return ServerApp(
            id = trimmedSelectedAppId,
            name = appObj.optString("name", "InnoStore app").ifBlank { "InnoStore app" },
            description = readAppDescription(appObj),
            version = appObj.optString("version", "")
                .ifBlank { appObj.optString("app_version", "") },
            size = size,
            sizeLabel = appObj.optString("size_label", "")
                .ifBlank { appObj.optString("app_size_label", "") }
                .ifBlank { appObj.optString("size", "") }
                .ifBlank { if (size > 0L) formatBytes(size) else "" },
            url = url,
            packageName = appObj.optString("package_name", "")
                .ifBlank { appObj.optString("package", "") }
                .ifBlank { appObj.optString("application_id", "") }
                .trim(),
            reservedBy = trimmedUsedBy,
            reservedDeviceId = trimmedDeviceId,
            requiresStoreCode = false
        )
    }

    /**
     * Plain GET with no body; each entry of the "apps" array becomes one ServerApp.
     */
    suspend fun fetchAllApps(context: Context): List<ServerApp> {
        val listEndpoint = DEFAULT_LIST_ENDPOINT.trim()

        if (!listEndpoint.startsWith("http://") && !listEndpoint.startsWith("https://")) {
            throw IllegalArgumentException("DEFAULT_LIST_ENDPOINT must start with http:// or https://")
        }

        // Connect timeout is 15 s and read timeout 30 s, the same as the POST helpers use.
        val connection = (MobileDataNetworkHelper.openHttpConnection(context, URL(ServerSettings.url(context, listEndpoint)))).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-API-KEY", API_KEY)
        }

        try {
            val code = connection.responseCode
            // Error responses are read from errorStream so the server's JSON message can be shown.
            // A missing stream gives "", which then fails JSON parsing.
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            // A non-JSON body is reported with at most its first 250 characters.
            val root = runCatching { JSONObject(raw) }
                .getOrElse {
                    throw IllegalStateException("Neispravan odgovor servera: " + raw.take(250))
                }

            // Both a 2xx status and success=true are required.
            if (code !in 200..299 || root.optBoolean("success", false).not()) {
                throw IllegalStateException(root.optString("message", "Unable to fetch the app list."))
            }

            val appsArray = root.optJSONArray("apps")
                ?: throw IllegalStateException("Server did not return the apps field.")

            return buildList {
                for (index in 0 until appsArray.length()) {
                    // Entries that are not JSON objects are skipped, but the index keeps counting,
                    // so generated ids stay tied to array positions.
                    val appObj = appsArray.optJSONObject(index) ?: continue

                    // The last fallback is positional: the third entry without any id fields gets
                    // "app_2".
                    val id = appObj.optString("id", "")
                        .ifBlank { appObj.optString("app_id", "") }
                        .ifBlank { appObj.optString("package", "") }
                        .ifBlank { "app_$index" }

                    val name = appObj.optString("name", "")
                        .ifBlank { appObj.optString("title", "") }
                        .ifBlank { "Application" }

                    val size = readAppSizeBytes(appObj)

                    val requiresStoreCode = readRequiresStoreCode(appObj)

                    // reservedBy and reservedDeviceId stay blank here, so downloadApk would use
                    // the last reservation if this app requires a code.
                    add(
                        ServerApp(
                            id = id,
                            name = name,
                            description = readAppDescription(appObj),
                            version = appObj.optString("version", "")
                                .ifBlank { appObj.optString("app_version", "") },
                            size = size,
                            sizeLabel = appObj.optString("size_label", "")
                                .ifBlank { appObj.optString("app_size_label", "") }
                                .ifBlank { appObj.optString("size", "") }
                                .ifBlank { if (size > 0L) formatBytes(size) else "" },
                            url = appObj.optString("download_url", "")
                                .ifBlank { appObj.optString("apk_url", "") }
                                .ifBlank { appObj.optString("url", "") }
                                .trim(),
                            packageName = appObj.optString("package_name", "")
                                .ifBlank { appObj.optString("package", "") }
                                .ifBlank { appObj.optString("application_id", "") }
                                .trim(),
                            requiresStoreCode = requiresStoreCode
                        )
                    )
                }
            }
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect()
        }
    }


    /**
     * Sends {"mode":"check_free_access","used_by":...} to the Store-code endpoint and returns the
     * parsed response only when the server reports success.
     */
    private fun postFreeAppAccess(context: Context, usedBy: String): JSONObject {
        val endpoint = DEFAULT_ENDPOINT.trim()

        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            throw IllegalArgumentException("DEFAULT_ENDPOINT must start with http:// or https://")
        }

        val bodyText = JSONObject()
            .put("mode", "check_free_access")
            .put("used_by", usedBy)
            .toString()

        val bodyBytes = bodyText.toByteArray(Charsets.UTF_8)

        val connection = (MobileDataNetworkHelper.openHttpConnection(context, URL(ServerSettings.url(context, endpoint)))).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-API-KEY", API_KEY)
        }

        try {
            // The body must be written before responseCode is read, because reading the status
            // finishes the request. doOutput enables this stream.
            connection.outputStream.use { out -> out.write(bodyBytes) }

            val code = connection.responseCode
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            val root = runCatching { JSONObject(raw) }
                .getOrElse {
                    throw IllegalStateException("Neispravan odgovor servera: " + raw.take(250))
                }

            // The server's own message is preferred; the built-in text is used only when "message"
            // is absent.
            if (code !in 200..299 || root.optBoolean("success", false).not()) {
                throw IllegalStateException(
                    root.optString(
                        "message",
                        "Free apps can be installed only by users who have already used at least one Store code on this account."
                    )
                )
            }

            return root
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Shared by the reserve and mark_used flows; the mode string selects the server action.
     */
    private fun postStoreCode(
        context: Context,
        storeCode: String,
        usedBy: String,
        mode: String,
        selectedAppId: String? = null,
        deviceId: String = ""
    ): JSONObject {
        val endpoint = DEFAULT_ENDPOINT.trim()

        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            throw IllegalArgumentException("DEFAULT_ENDPOINT must start with http:// or https://")
        }

        val bodyJson = JSONObject()
            .put("store_code", storeCode)
            .put("used_by", usedBy)
            .put("mode", mode)

        // app_id and device_id are sent only when non-blank. markStoreCodeUsed passes null, so
        // mark requests never carry app_id.
        if (!selectedAppId.isNullOrBlank()) {
            bodyJson.put("app_id", selectedAppId)
        }

        if (deviceId.isNotBlank()) {
            bodyJson.put("device_id", deviceId)
        }

        val bodyText = bodyJson.toString()

        val bodyBytes = bodyText.toByteArray(Charsets.UTF_8)

        val connection = (MobileDataNetworkHelper.openHttpConnection(context, URL(ServerSettings.url(context, endpoint)))).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-API-KEY", API_KEY)
        }

        try {
            connection.outputStream.use { out -> out.write(bodyBytes) }

            val code = connection.responseCode

            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            val root = runCatching { JSONObject(raw) }
                .getOrElse {
                    throw IllegalStateException("Neispravan odgovor servera: " + raw.take(250))
                }

            if (code !in 200..299 || root.optBoolean("success", false).not()) {
                throw IllegalStateException(root.optString("message", "Store code is not valid."))
            }

            return root
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Saves the APK into cache/server_apks and, for apps needing a code, marks the code used after
     * a non-empty download. Progress text goes to onProgress.
     */
    suspend fun downloadApk(
        context: Context,
        app: ServerApp,
        onProgress: suspend (String) -> Unit
    ): File {
        // Name "My App" with version "1.2" becomes "My App-1.2", then "My_App-1.2.apk" after
        // sanitizing. With both blank, the id or "download" is used.
        val baseName = listOf(app.name, app.version)
            .filter { it.isNotBlank() }
            .joinToString("-")
            .ifBlank { app.id.ifBlank { "download" } }

        val safeName = sanitizeFileName(baseName)
        val fileName = if (safeName.endsWith(".apk", ignoreCase = true)) safeName else "$safeName.apk"

        val downloadDir = File(context.cacheDir, "server_apks")
        downloadDir.mkdirs()

        val output = File(downloadDir, fileName)

        // A file of the same name from an earlier download is replaced.
        if (output.exists()) {
            output.delete()
        }

        val connection = (MobileDataNetworkHelper.openHttpConnection(context, URL(app.url))).apply {
            requestMethod = "GET"
            connectTimeout = 20000
            readTimeout = 120000
            setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
        }

        try {
            val code = connection.responseCode

            // Non-2xx status fails with the code and up to 250 characters of the error body.
            if (code !in 200..299) {
                val err = connection.errorStream
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()

                throw IllegalStateException("Download error HTTP $code ${err.take(250)}")
            }

            // Null when the server sends no usable length (-1 or 0), which switches progress to KB
            // counts.
            val total = connection.contentLengthLong.takeIf { it > 0L }
            var copied = 0L
            // Starting at -1 means the first percentage report comes at 9% or more. After that,
            // reports come about every 10 points, e.g. at 12% and then at 22% or later, and always
            // at 100%.
            var lastPercent = -1

            connection.inputStream.use { input ->
                FileOutputStream(output).use { out ->
                    val buffer = ByteArray(64 * 1024)

                    while (true) {
                        val read = input.read(buffer)

                        // A read of -1 marks end of stream.
                        if (read < 0) break
                        if (read == 0) continue

                        out.write(buffer, 0, read)
                        copied += read

                        if (total != null) {
                            val percent = ((copied * 100) / total).toInt().coerceIn(0, 100)

                            if (percent >= lastPercent + 10 || percent == 100) {
                                lastPercent = percent
                                onProgress("Download ${app.name}: $percent%")
                            }
                        } else if (copied % (1024L * 1024L) < buffer.size) {
                            onProgress("Download ${app.name}: ${copied / 1024L} KB")
                        }
                    }
                }
            }

            // Zero bytes counts as a failure even after a 2xx response; the empty file stays in
            // the cache.
            if (copied <= 0L) {
                throw IllegalStateException("APK is empty after download.")
            }

            onProgress("Download finished: ${output.name} (${copied / 1024L} KB)")

            // Apps from fetchApps carry their code as id; other apps rely on the last reservation.
            val codeToMark =
                if (app.id.startsWith("STORE-", ignoreCase = true)) {
                    app.id
                } else {
                    lastReservedStoreCode
                }

            val usedBy = app.reservedBy.ifBlank { lastReservedUsedBy }
            val deviceId = app.reservedDeviceId.ifBlank { lastReservedDeviceId }

            // When the code cannot be marked for lack of values, the download still succeeds and
            // only a warning is reported.
            if (app.requiresStoreCode) {
                if (
                    codeToMark.isNotBlank() &&
                    usedBy.isNotBlank() &&
                    deviceId.isNotBlank()
                ) {
                    onProgress("Marking Store code as used...")
                    // A failure here propagates out of downloadApk after the file was written, and
                    // the reservation fields are kept.
                    markStoreCodeUsed(context, codeToMark, usedBy, deviceId)
                    onProgress("Store code was marked as used.")

                    // The reservation is only forgotten once the code has been marked as used.
                    lastReservedStoreCode = ""
                    lastReservedUsedBy = ""
                    lastReservedDeviceId = ""
                } else {
                    onProgress("Warning: APK was downloaded, but the Store code was not marked as used because storeCode, usedBy or deviceId is missing.")
                }
            } else {
                onProgress("No Store code required for this app.")
            }

            return output
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Normalizes and checks its own inputs, then sends a "mark_used" request. An invalid code
     * throws IllegalStateException, while a blank user or device throws IllegalArgumentException.
     */
    suspend fun markStoreCodeUsed(
        context: Context,
        storeCode: String,
        usedBy: String,
        deviceId: String
    ) {
        val normalizedCode = normalizeStoreCode(storeCode)

        if (validateStoreCode(normalizedCode) != null) {
            throw IllegalStateException("Cannot mark as used because the Store code is not valid: $storeCode")
        }

        val trimmedUsedBy = usedBy.trim()

        if (trimmedUsedBy.isBlank()) {
            throw IllegalArgumentException("Missing username for marking code as used.")
        }

        val trimmedDeviceId = deviceId.trim()

        if (trimmedDeviceId.isBlank()) {
            throw IllegalArgumentException("Missing HeadUnit device ID for marking code as used.")
        }

        postStoreCode(
            context = context,
            storeCode = normalizedCode,
            usedBy = trimmedUsedBy,
            mode = "mark_used",
            selectedAppId = null,
            deviceId = trimmedDeviceId
        )
    }

    // Size in bytes from the numeric size fields, then from "size"/"app_size" text; -1 when unknown.
    private fun readAppSizeBytes(appObj: JSONObject): Long {
        // Numeric keys are tried in order and the first positive value wins. Missing, zero or
        // negative values fall through to parsing "size" and then "app_size" as text.
        return listOf(
            "app_size",
            "size_bytes",
            "apk_size_bytes",
            "file_size",
            "content_length"
        ).firstNotNullOfOrNull { key ->
            appObj.optLong(key, -1L)
                .takeIf { it > 0L }
        } ?: parseSizeToBytes(appObj.optString("size", ""))
        ?: parseSizeToBytes(appObj.optString("app_size", ""))
        ?: -1L
    }

    /**
     * Returns the first non-blank value among the four keys. JSON null and the literal text "null"
     * are skipped, and "" is returned when none qualifies.
     */
    private fun readAppDescription(appObj: JSONObject): String {
        return listOf("description", "app_description", "short_description", "summary")
            .firstNotNullOfOrNull { key ->
                if (appObj.has(key) && appObj.isNull(key).not()) {
                    appObj.optString(key, "").trim()
                } else {
                    ""
                }.takeIf { it.isNotBlank() && it.equals("null", ignoreCase = true).not() }
            }
            .orEmpty()
    }

    /**
     * Explicit "required" keys take priority, then "free" keys. With neither, a code is required.
     * {"free":"yes"} gives false, while {"requires_code":1,"is_free":true} gives true.
     */
    private fun readRequiresStoreCode(appObj: JSONObject): Boolean {
        val explicitRequired = listOf(
            "requires_store_code",
            "requiresStoreCode",
            "store_code_required",
            "requires_code",
            "needs_store_code"
        ).firstNotNullOfOrNull { key -> appObj.optFlexibleBoolean(key) }

        // An explicit false here ends the search, even if a free flag would also say false.
        explicitRequired?.let { return it }

        val explicitFree = listOf(
            "is_free",
            "free",
            "free_app"
        ).firstNotNullOfOrNull { key -> appObj.optFlexibleBoolean(key) }

        return explicitFree != true
    }

    /**
     * Returns null for absent, JSON-null or unrecognized values, so the callers move on to the
     * next key. Numbers are truncated first, so 0.5 counts as false.
     */
    private fun JSONObject.optFlexibleBoolean(key: String): Boolean? {
        if (has(key).not() || isNull(key)) return null

        return when (val value = opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase(Locale.ROOT)) {
                "1", "true", "yes", "y", "required", "on" -> true
                "0", "false", "no", "n", "free", "not_required", "off" -> false
                else -> null
            }
            else -> null
        }
    }

    /**
     * Takes the first number in the text and applies binary multiples: "1,5 MB" becomes 1.5 ×
     * 1048576 = 1572864. Results of 0 or less give null.
     */
    private fun parseSizeToBytes(value: String): Long? {
        val normalized = value
            .trim()
            .replace(',', '.')
            .uppercase(Locale.ROOT)

        if (normalized.isBlank()) return null

        val number = Regex("([0-9]+(?:\\.[0-9]+)?)")
            .find(normalized)
            ?.value
            ?.toDoubleOrNull()
            ?: return null

        // GB is checked before MB and KB, so a text naming several units uses the largest.
        val multiplier = when {
            normalized.contains("GB") -> 1024L * 1024L * 1024L
            normalized.contains("MB") -> 1024L * 1024L
            normalized.contains("KB") -> 1024L
            else -> 1L
        }

        return (number * multiplier).toLong().takeIf { it > 0L }
    }

    /**
     * Rounding is by truncation at 10 MB and above: 20971520 bytes gives "20 MB", and 5000000
     * bytes gives "4.8 MB". Locale.US keeps the decimal point regardless of device locale.
     */
    fun formatBytes(bytes: Long): String {
        if (bytes <= 0L) return ""

        val mb = bytes.toDouble() / (1024.0 * 1024.0)

        return if (mb >= 10.0) {
            "${mb.toInt()} MB"
        } else {
            "${String.format(Locale.US, "%.1f", mb)} MB"
        }
    }

    /**
     * Each run of disallowed characters becomes one underscore, then edge underscores, dots and
     * dashes are stripped. "..." ends up as "download".
     */
    private fun sanitizeFileName(value: String): String {
        return value
            .replace(Regex("[^A-Za-z0-9._-]+"), "_")
            .trim('_', '.', '-')
            .ifBlank { "download" }
    }
}
