/*
 * Sends sign-in, registration, password-reset and password-change forms to the shop server and
 * turns each JSON reply into a result. Each public function URL-encodes its fields into a form
 * body and passes it to postLoginForm. postLoginForm runs on the IO dispatcher, opens the
 * connection through MobileDataNetworkHelper, posts the body and reads a {success, message}
 * object. Any exception along the way becomes a failed result with a connection-error message
 * instead of being thrown to the caller.
 */
package com.dalvovo.innoadb

import android.content.Context
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val LOGIN_URL = "https://www.shop.example/api/login.php"
private const val REGISTER_URL = "https://www.shop.example/api/register.php"
private const val RESET_PASSWORD_URL = "https://www.shop.example/api/reset_password.php"
private const val CHANGE_PASSWORD_URL = "https://www.shop.example/api/change_password.php"

internal suspend fun reloginToServer(
    context: Context,
    username: String,
    password: String
): MainLoginResult = postLoginForm(context, LOGIN_URL, "username=${username.urlEncode()}&password=${password.urlEncode()}")

/**
 * Forwards to reloginToServer, so the e-mail is sent in the username field.
 */
internal suspend fun loginToServer(context: Context, email: String, password: String): MainLoginResult =
    reloginToServer(context, email, password)

internal suspend fun registerToServer(context: Context, email: String, password: String): MainLoginResult =
    postLoginForm(context, REGISTER_URL, "username=${email.urlEncode()}&password=${password.urlEncode()}")

/**
 * Only the username field is sent, with no password.
 */
internal suspend fun resetPasswordOnServer(context: Context, email: String): MainLoginResult =
    postLoginForm(context, RESET_PASSWORD_URL, "username=${email.urlEncode()}")

internal suspend fun changePasswordOnServer(
    context: Context,
    username: String,
    currentPassword: String,
    newPassword: String
): ChangePasswordResult = postLoginForm(
    context,
    CHANGE_PASSWORD_URL,
    "username=${username.urlEncode()}&current_password=${currentPassword.urlEncode()}&new_password=${newPassword.urlEncode()}"
).let { ChangePasswordResult(it.success, it.message) }

/** Sends one sign-in form to the shop server and reads its {success, message} reply. */
private suspend fun postLoginForm(context: Context, url: String, body: String): MainLoginResult {
    return withContext(Dispatchers.IO) {
        try {
            // The request goes over a cellular network when the helper finds one, otherwise over
            // the default network.
            val connection = MobileDataNetworkHelper.openHttpConnection(context, URL(ServerSettings.url(context, url))).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
            }

            // Writing the body before reading responseCode is what sends the request.
            connection.outputStream.use { output ->
                output.write(body.toByteArray())
            }

            // A non-2xx reply is still parsed, so the server's own message is shown. A missing
            // errorStream gives an empty string, which JSONObject rejects, so the catch path runs.
            val responseText = if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText().orEmpty() }.orEmpty()
            }
            connection.disconnect()

            // A reply without "success" counts as failure, and one without "message" gets the
            // default text.
            val json = JSONObject(responseText)
            MainLoginResult(
                success = json.optBoolean("success", false),
                message = json.optString("message", "Invalid e-mail or password.")
            )
        } catch (exception: Exception) {
            MainLoginResult(
                success = false,
                message = "Server connection error: ${exception.message ?: "unknown error"}"
            )
        }
    }
}

/**
 * Spaces become "+", so "a b&c" is encoded as "a+b%26c".
 */
private fun String.urlEncode(): String {
    return URLEncoder.encode(this, "UTF-8")
}
