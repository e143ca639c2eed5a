package com.dalvovo.innoadb

import android.content.Context
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val LOGIN_URL = "https://www.shop.example/api/login.php"

internal suspend fun reloginToServer(
    context: Context,
    username: String,
    password: String
): MainLoginResult {
    // HttpURLConnection calls block, so the whole exchange runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        try {
            val body = "username=${username.urlEncode()}&password=${password.urlEncode()}"
            val connection = MobileDataNetworkHelper.openHttpConnection(context, URL(LOGIN_URL)).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
            }

            connection.outputStream.use { output ->
                output.write(body.toByteArray())
            }

            // On a non-2xx reply the errorStream may be null, leaving an empty body; JSONObject
            // then throws and the catch reports it.
            val responseText = if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText().orEmpty() }.orEmpty()
            }
            connection.disconnect()

            // A reply without "success" counts as failure, and a missing "message" falls back to
            // the invalid-credentials text.
            val json = JSONObject(responseText)
            MainLoginResult(
                success = json.optBoolean("success", false),
                message = json.optString("message", "Invalid e-mail or password.")
            )
        } catch (exception: Exception) {
            // Every exception, malformed JSON included, becomes a failed result, so callers never
            // see a throw.
            MainLoginResult(
                success = false,
                message = "Server connection error: ${exception.message ?: "unknown error"}"
            )
        }
    }
}

/**
 * Form encoding: "a b&c" becomes "a+b%26c".
 */
private fun String.urlEncode(): String {
    return URLEncoder.encode(this, "UTF-8")
}
