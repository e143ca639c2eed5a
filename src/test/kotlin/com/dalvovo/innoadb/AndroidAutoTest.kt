/*
 * Runs AndroidAutoWifiService, its widget, launcher shortcuts, Bluetooth start and settings screen
 * under Robolectric against the headunit.py process started through StandIn. A test sets up the
 * HeadUnit and starts the helper by toggle, widget, shortcut or Bluetooth. runStartedService then
 * hands each started intent to one ServiceController kept for the test, androidAutoConnects plays
 * the Android Auto side over a real socket, and stopSignalled checks that the HeadUnit saw the
 * stop. tearDown destroys the service and closes the process only when they were created.
 */
package com.dalvovo.innoadb

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ApplicationProvider
import com.dalvovo.innoadb.helpercore.WirelessHelperService
import java.net.NetworkInterface
import java.net.Socket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Wireless Android Auto: this test plays the phone's Android Auto app, the head-unit
 * stand-in plays the HU, on loopback 127.0.0.7 (static host) or behind the phone's wlan0 in the
 * namespaces of `tools/netns.sh run` (trigger, HU finder).
 */
@RunWith(RobolectricTestRunner::class)
class AndroidAutoTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var hu: StandIn
    private lateinit var service: ServiceController<AndroidAutoWifiService>

    /**
     * runs grows by one for each test in this JVM, so the first test moves the clock 1 minute, the
     * third 3 minutes, each past the start of every earlier test.
     */
    @Before
    fun setUp() {
        // Debounce windows (service START, widget click) count from the Robolectric clock, which
        // restarts for each test while the app's statics stay.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(++runs))
    }

    @After
    fun tearDown() {
        // Both are lateinit and not every test sets them, hence the checks.
        if (::service.isInitialized) service.destroy()
        if (::hu.isInitialized) hu.close()
    }

    /** The HU stand-in with a static host on loopback. */
    private fun loopbackHeadUnit() {
        // The static host is saved before the process binds the same address, so the helper goes
        // there directly instead of waiting for a trigger.
        AndroidAutoPreferences.setHotspotConfig(app, "HU", "pw", "127.0.0.7", 5288)
        hu = StandIn(SCRIPT, "--bind", "127.0.0.7", "--telnet-port", "0", "--adb-port", "0")
    }

    /** The HU stand-in behind wlan0; the HU finder and the trigger listener may only run here. */
    private fun namespaceHeadUnit() {
        // Fails fast unless only lo and wlan0 are visible; INNO_NETNS_HU must name the HeadUnit's
        // namespace.
        assertEquals(listOf("lo", "wlan0"), NetworkInterface.getNetworkInterfaces().toList().map { it.name }.sorted())
        hu = StandIn(SCRIPT, "--bind", "::", netns = System.getenv("INNO_NETNS_HU")!!)
    }

    /**
     * Parses the JSON reply to the state control command; the tests read aa_stop_signals and
     * launched from it.
     */
    private fun huState() = JSONObject(hu.control("state", "{"))

    /**
     * Polls for up to 60 s, running due main-looper tasks and sleeping 50 ms between checks.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!check()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Runs the service with the intent the app just started it with. */
    private fun runStartedService(): Intent {
        // The first call builds and creates the service with start id 1; later calls deliver to
        // the same controller with start id 2, so one service instance lives for the whole test.
        val intent = shadowOf(app).nextStartedService
        if (::service.isInitialized) service.withIntent(intent).startCommand(0, 2)
        else service = Robolectric.buildService(AndroidAutoWifiService::class.java, intent).create().startCommand(0, 1)
        return intent
    }

    /**
     * Text of notification 5288, or null while none is posted.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(5288)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Acts as the Android Auto app: connects to the relay it is started with, until connected. */
    private fun androidAutoConnects(): Socket {
        // launch is captured inside the polling lambda because nextStartedActivity consumes the
        // intent it returns.
        var launch: Intent? = null
        until("Android Auto started") { shadowOf(app).nextStartedActivity?.also { launch = it } != null }
        assertEquals(AndroidAutoWifiService.GEARHEAD_START_WIRELESS_PROJECTION, launch!!.action)
        assertEquals(AndroidAutoWifiService.GEARHEAD_PACKAGE, launch!!.`package`)
        // The ip and port extras name the relay; the 10 s read timeout stops a silent relay from
        // hanging the test.
        val socket = Socket(launch!!.getStringExtra("ip"), launch!!.getIntExtra("port", 0)).apply { soTimeout = 10_000 }
        socket.getOutputStream().write("AAP-HELLO".toByteArray())
        // Nine bytes is the length of AAP-HELLO, and they must come back through the relay
        // unchanged.
        assertEquals("AAP-HELLO", String(socket.getInputStream().readNBytes(9)))
        // Connected counts only when the service flag and the notification text both say so.
        until("connected") { WirelessHelperService.isConnected() && notificationText() == "Android Auto connected" }
        return socket
    }

    /**
     * Exactly one stop signal must reach the HeadUnit.
     */
    private fun stopSignalled() = until("stop signal") { huState().getInt("aa_stop_signals") == 1 }

    @Test
    fun entryCardToggleStartsASessionOnTheHeadUnitTriggerThatRelaysReconnectsAndStops() {
        namespaceHeadUnit()
        // No static host: the helper waits for the HU's trigger.
        AndroidAutoPreferences.setHotspotConfig(app, "HU", "pw", "", 5288)
        WirelessServiceController.toggle(app)
        assertEquals(AndroidAutoWifiService.ACTION_HELPER_TOGGLE, runStartedService().action)
        assertTrue(WirelessHelperService.isRunning())
        // The trigger control command is repeated until the reply is TRIGGER ok, so an attempt
        // that comes before the helper accepts triggers does not fail the test.
        until("trigger accepted") { hu.control("trigger 192.168.43.2 5289", "TRIGGER") == "TRIGGER ok" }
        // The first session is closed from the Android Auto side; the helper must report
        // disconnected and then accept a second connection without another trigger.
        androidAutoConnects().close()
        until("disconnected") { !WirelessHelperService.isConnected() }
        // The retry goes straight to the HU host the trigger came from.
        androidAutoConnects()

        // Stopping must clear isRunning once the stop intent is handled, and the HeadUnit must
        // count one stop signal.
        WirelessServiceController.stop(app)
        runStartedService()
        assertFalse(WirelessHelperService.isRunning())
        stopSignalled()
    }

    @Test
    fun widgetDrawsTheHelperStateAndItsTapTogglesTheHelper() {
        loopbackHeadUnit()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(AndroidAutoStartWidgetProvider::class.java, R.layout.widget_android_auto_start)
        // Looked up afresh on each call because the widget's views are redrawn as the helper state
        // changes.
        val logo = { widgets.getViewFor(id).findViewById<View>(R.id.widget_logo_button)!! }
        // Alpha follows the helper state: 0.72 when stopped, 0.92 or 0.5 while started but not
        // connected, and 1 when connected.
        assertEquals(0.72f, logo().alpha)
        logo().performClick()
        assertEquals(AndroidAutoWifiService.ACTION_HELPER_TOGGLE, runStartedService().action)
        assertTrue(logo().alpha in setOf(0.92f, 0.5f))
        androidAutoConnects()
        until("drawn connected") { logo().alpha == 1f }
        // A second tap stops the helper and redraws the stopped alpha.
        logo().performClick()
        runStartedService()
        assertEquals(0.72f, logo().alpha)
        stopSignalled()
    }

    /**
     * The monitor shortcut is the one whose label follows the helper; single fails unless exactly
     * one shortcut has this id.
     */
    private fun monitorShortcut() = ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == "android_auto_monitor" }

    @Test
    fun launcherShortcutsFollowTheHelperAndToggleIt() {
        loopbackHeadUnit()
        AndroidAutoLauncherShortcuts.ensurePublished(app)
        assertEquals("Start AA", monitorShortcut().shortLabel)
        assertEquals(
            AndroidAutoShortcutActivity.ACTION_SHORTCUT_OPEN,
            ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id != "android_auto_monitor" }.intent.action,
        )
        // Creating the toggle activity with the shortcut's intent stands for a tap on the launcher
        // shortcut.
        Robolectric.buildActivity(AndroidAutoWidgetToggleActivity::class.java, monitorShortcut().intent).create()
        runStartedService()
        androidAutoConnects()
        assertEquals("Stop AA", monitorShortcut().shortLabel)
        // The second toggle comes 2 s later on the Robolectric clock, which the debounce windows
        // count from.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        Robolectric.buildActivity(AndroidAutoWidgetToggleActivity::class.java, monitorShortcut().intent).create()
        runStartedService()
        assertFalse(WirelessHelperService.isRunning())
        assertEquals("Start AA", monitorShortcut().shortLabel)
    }

    @Test
    fun connectingTheChosenPairedDeviceStartsTheHelper() {
        loopbackHeadUnit()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // Only this device is bonded, and it is then chosen in the list by its name and address.
        val car = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Car") }
        shadowOf(adapter).setBondedDevices(setOf(car))
        compose.setContent { AndroidAutoContent() }
        compose.onNodeWithText("Car (00:11:22:33:44:55)").performScrollTo().performClick()
        compose.onNodeWithText("Selected device: Car").assertExists()
        val acl = { device: BluetoothDevice -> Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device) }
        // An ACL connect from a device that was not chosen must start nothing; the chosen device's
        // connect starts the hotspot helper.
        app.sendBroadcast(acl(adapter.getRemoteDevice("66:77:88:99:AA:BB")))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).peekNextStartedService())
        app.sendBroadcast(acl(car))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AndroidAutoWifiService.ACTION_START_HOTSPOT_HELPER, runStartedService().action)
        androidAutoConnects()
    }

    @Test
    fun settingsTabTakesCurrentWifiScansSelectsSavesAndResets() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        // The connected SSID is CarHU and the scan holds Home and CarHU; after Use current Wi-Fi
        // and a refresh, CarHU carries a check mark.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("CarHU") })
        wifi.setScanResults(listOf("Home", "CarHU").map { ssid -> ScanResult().also { it.SSID = ssid } })
        compose.setContent { AndroidAutoContent() }
        compose.onNodeWithText("Use current Wi-Fi").performClick()
        compose.onNodeWithText("Refresh list").performClick()
        compose.onNodeWithText("CarHU  \u2713").assertExists()
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("HeadUnit Wi-Fi password").performTextReplacement("secret")
        // Save stores the selected SSID and the typed password in AndroidAutoPreferences; Reset
        // clears the SSID to an empty string.
        compose.onNodeWithText("Save").performClick()
        assertEquals("Home", AndroidAutoPreferences.getHotspotSsid(app))
        assertEquals("secret", AndroidAutoPreferences.getHotspotPassword(app))
        compose.onNodeWithText("Reset").performClick()
        assertEquals("", AndroidAutoPreferences.getHotspotSsid(app))
        compose.onNodeWithText("Status: Wi-Fi selection cleared", substring = true).assertExists()
    }

    @Test
    fun openAppShortcutOpensAndroidAutoOnTheHeadUnitItFinds() {
        namespaceHeadUnit()
        // Granted at the app's start; the finder's mDNS step needs them.
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.NEARBY_WIFI_DEVICES,
        )
        // The open shortcut starts the service with the open-app action; the test then waits for
        // the toast and checks the first package the HeadUnit launched.
        Robolectric.buildActivity(AndroidAutoShortcutActivity::class.java, Intent(AndroidAutoShortcutActivity.ACTION_SHORTCUT_OPEN)).create()
        assertEquals(AndroidAutoWifiService.ACTION_OPEN_HEADUNIT_APP, runStartedService().action)
        until("opened") { ShadowToast.getTextOfLatestToast() == "AA Open command sent" }
        assertEquals("com.dalvovo.ghu", huState().getJSONArray("launched").getString(0))
    }

    private companion object {
        const val SCRIPT = "stubs/headunit/headunit.py"
        /**
         * Counts the tests run in this JVM; it lives in the companion so it carries over between
         * test instances.
         */
        var runs = 0L
    }
}
