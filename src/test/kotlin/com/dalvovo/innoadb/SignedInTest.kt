/*
 * Drives the app's signed-in flows through its Compose UI under Robolectric, against a local shop
 * server that the tests also call directly over HTTP. Each test starts with launch(), usually
 * signs in, and waits for a screen text before its next step. changePasswordOnShop changes the
 * account's password behind the app's back. A test uses it either to see how remembered
 * credentials react or to put the password back after the profile form changed it.
 */
package com.dalvovo.innoadb

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignedInTest : ShellTestBase() {
    private fun changePasswordOnShop(current: String, new: String) {
        // Posts a form-encoded body to the port that shop reports under the name port; %40 is the
        // URL-encoded @ of the account name.
        val connection = URL("http://127.0.0.1:${shop.port("port")}/api/change_password.php").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("username=driver%40example.com&current_password=$current&new_password=$new".toByteArray()) }
        // Checking the status here makes a rejected call fail at this point, not later as a
        // missing screen text.
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun rememberedSignInIsRestoredAndRecheckedOnTheServer() {
        launch()
        signIn()
        waitFor("Install from server")
        // On the second launch the remembered sign-in is restored, so the login tap goes straight
        // to the signed-in screen without showing the form.
        launch()
        click("Log in to the store")
        waitFor("Install from server")
        // The password changed elsewhere: the saved sign-in fails on the server and is forgotten.
        changePasswordOnShop("secret123", "changed456")
        // Now the server rejects the saved credentials, so the form with Remember me shows again
        // and both the stored credentials and the logged-in flag are cleared.
        launch()
        click("Log in to the store")
        waitFor("Remember me")
        assertNull(LoginCredentialStore.load(app))
        assertFalse(AuthPreferences.isLoggedIn(app))
    }

    @Test
    fun registerWaitsForApprovalAndResetSendsInstructions() {
        launch()
        click("Log in to the store")
        waitFor("Remember me")
        click("No account? Register")
        compose.onNodeWithText("Email").performTextReplacement("new@example.com")
        compose.onNodeWithText("Password").performTextReplacement("newpass1")
        compose.onNodeWithText("Confirm password").performTextReplacement("newpass1")
        // Two nodes have exactly this text; index 1 clicks the second one.
        compose.onAllNodesWithExactText("Register")[1].performClick()
        waitFor("after administrator approval")
        // Signing in with the new, unapproved account must report pending approval rather than
        // succeed.
        compose.onNodeWithText("Password").performTextReplacement("newpass1")
        compose.onAllNodesWithExactText("Sign in")[1].performClick()
        waitFor("waiting for administrator approval")
        compose.onNodeWithText("Email").performTextReplacement("driver@example.com")
        click("Forgot password?")
        waitFor("instructions have been sent")
    }

    @Test
    fun logoutAndTabNavigationWithToolbarAndSystemBack() {
        launch()
        signIn(remember = false)
        waitFor("Install from server")
        click("About")
        waitFor("About the app")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Version logs")
        click("Profile")
        waitFor("Update password")
        // System back from a tab leads to Version logs, just as the toolbar Back did.
        Espresso.pressBack()
        waitFor("Version logs")
        compose.onNodeWithContentDescription("Log out").performClick()
        waitFor("Log in to the store")
        assertFalse(AuthPreferences.isLoggedIn(app))
    }

    @Test
    fun profileChangesThePasswordAfterTheFormRules() {
        launch()
        // Not remembered: the session still knows its username for the profile.
        signIn(remember = false)
        waitFor("Install from server")
        click("Profile")
        waitFor("driver@example.com")
        fun submit(current: String, new: String, confirm: String, expected: String) {
            compose.onNodeWithText("Current password").performTextReplacement(current)
            compose.onNodeWithText("New password").performTextReplacement(new)
            compose.onNodeWithText("Confirm new password").performTextReplacement(confirm)
            click("Update password")
            waitFor(expected)
        }
        // Each call breaks one form rule, in this order, and waits for its message; only the last
        // call passes and changes the password to abcdef.
        submit("", "abcdef", "abcdef", "Please fill in all password fields.")
        submit("secret123", "abc", "abc", "at least 6 characters")
        submit("secret123", "abcdef", "abcdeg", "New passwords do not match.")
        submit("secret123", "secret123", "secret123", "must be different")
        submit("wrong1", "abcdef", "abcdef", "Current password is incorrect.")
        submit("secret123", "abcdef", "abcdef", "Password changed successfully.")
        // Puts the shop account's password back to secret123, the value it had before this test.
        changePasswordOnShop("abcdef", "secret123")
    }

    @Test
    fun aboutLinksOpenMailDialerAndBrowser() {
        launch()
        signIn()
        waitFor("Install from server")
        click("About")
        click("support@example.com")
        assertTrue(startedActivities().any { it.dataString == "mailto:support@example.com" })
        click("+000 000 000")
        // The spaces in the shown number are dropped in the tel: URI.
        assertTrue(startedActivities().any { it.action == Intent.ACTION_DIAL && it.dataString == "tel:+000000000" })
        click("https://www.example.com")
        assertTrue(startedActivities().any { it.action == Intent.ACTION_VIEW && it.dataString == "https://www.example.com" })
    }

    @Test
    fun versionLogsShowThe204ChangelogOnce() {
        launch()
        signIn()
        waitFor("Install from server")
        click("Version logs")
        waitFor("Close")
        click("Close")
        compose.onNodeWithText("Close").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()
        click("Version logs")
        waitFor("What's new")
        // On the second visit What's new shows without a Close button, so the changelog dialog
        // appeared only once.
        compose.onNodeWithText("Close").assertDoesNotExist()
    }

    /**
     * hasText with its default arguments compares whole texts, so Register does not match "No
     * account? Register".
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithExactText(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text))
}
