package com.dalvovo.innoadb

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.DhcpInfo
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper.getMainLooper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdbSettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the view model is built on first use inside a test rather than when the test class
     * is created.
     */
    private val vm by lazy { MainViewModel(app) }
    /**
     * Set only by connect; tests that never connect leave it null, and stop then skips it.
     */
    private var headUnit: StandIn? = null
    private var picked: Uri? = null

    // Answers the APK picker at once with `picked`, as the system picker would.
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            // Fails the test unless the screen asked GetContent for the APK MIME type.
            assertEquals("application/vnd.android.package-archive", input)
            // Dispatched synchronously, so the pick reaches the view model during the click; a
            // null picked delivers no Uri, as GetContent does when nothing is chosen.
            dispatchResult(code, picked)
        }
    }

    @After
    fun stop() {
        headUnit?.close()
    }

    private fun showScreen() = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        }) {
            // MainActivity hands the pick to ApkPickerCallback, which calls onApkSelected.
            AdbSettingsScreen(vm, rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { vm.onApkSelected(it) })
        }
    }

    /**
     * The lines are joined with newlines, so awaitLog can match text anywhere in the whole log.
     */
    private fun log() = vm.uiState.logLines.joinToString("\n")

    /**
     * Polls for up to 30 s of wall time. Each round runs 50 ms of main looper time and sleeps 5 ms
     * so the IO work behind the view model can progress, and the compose rule settles before the
     * caller asserts.
     */
    private fun awaitLog(text: String) {
        val end = System.currentTimeMillis() + 30_000
        while (text !in log()) {
            check(System.currentTimeMillis() < end) { "no \"$text\" in log:\n${log()}" }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    private fun connect(typeHost: Boolean = true) {
        // Port 0 asks for any free port; the ADB port actually used is read back with port("adb").
        headUnit = StandIn("stubs/headunit/headunit.py", "--bind", "127.0.0.1", "--telnet-port", "0", "--adb-port", "0", "--aa-port", "0")
        if (typeHost) type("Host", "127.0.0.1")
        type("Port", headUnit!!.port("adb").toString())
        click("Connect")
        // Connect only returns once the log names 127.0.0.1.
        awaitLog("Connected to 127.0.0.1")
    }

    @Test
    fun refreshFillsGatewayHostThenConnectAndDisconnect() {
        showScreen()
        shadowOf(app.getSystemService(WifiManager::class.java)).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f })
        click("Refresh gateway")
        compose.onNodeWithText("127.0.0.1").assertExists()
        connect(typeHost = false)
        compose.onNodeWithText("Status: connected").assertExists()
        click("Disconnect")
        awaitLog("Disconnected")
        compose.onNodeWithText("Status: disconnected").assertExists()
    }

    @Test
    fun shellCommandOutputShowsInTheLog() {
        showScreen()
        connect()
        type("Command", "getprop ro.product.model")
        click("Run")
        awaitLog("HU-STANDIN")
    }

    @Test
    fun installedAppsListedAndSearchIgnoresCase() {
        showScreen()
        connect()
        click("Load installed apps")
        // The HeadUnit process reports five apps here, and the installed APK makes six in the
        // later test.
        awaitLog("Loaded 5 apps.")
        compose.onNodeWithText("com.dalvovo.ghu").assertExists()
        // The search LAUNCHER must match com.android.launcher3 despite the case difference, while
        // com.dalvovo.ghu is filtered out.
        type("Search apps", "LAUNCHER")
        compose.onNodeWithText("com.android.launcher3").assertExists()
        compose.onNodeWithText("com.dalvovo.ghu").assertDoesNotExist()
    }

    @Test
    fun pickedApkIsPushedInstalledAndListed() {
        showScreen()
        connect()
        // An absolute path is given to the picker, and picked must be set before Pick APK, which
        // the registry answers at once.
        picked = Uri.fromFile(File("stubs/shop/apks/weather.apk").absoluteFile)
        click("Pick APK")
        compose.onNodeWithText("weather.apk").assertExists()
        click("Install APK")
        // A successful install must leave installProgress at exactly 1, and a reload must then
        // list the new package.
        awaitLog("] Success")
        assertEquals(1f, vm.uiState.installProgress)
        click("Load installed apps")
        awaitLog("Loaded 6 apps.")
        compose.onNodeWithText("com.example.weather").assertExists()
    }

    @Test
    fun clearEmptiesTheLog() {
        showScreen()
        // The screen starts with a Gateway IP auto-detect line in the log; Clear log must empty
        // both the view model's lines and what is displayed.
        compose.onNodeWithText("Gateway IP auto-detect", substring = true).assertExists()
        click("Clear log")
        assertTrue(vm.uiState.logLines.isEmpty())
        compose.onNodeWithText("Gateway IP auto-detect", substring = true).assertDoesNotExist()
    }

    @Test
    fun mdnsConnectServiceFillsHostAndPortAndOpensSettings() {
        // Grants the permissions the NSD scan needs, then drives the shadow NsdManager by hand:
        // the discovery listener reports a service, and its resolve listener supplies host and
        // port.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.NEARBY_WIFI_DEVICES)
        val tab = mutableStateOf<MainTab?>(MainTab.DISCOVERY)
        compose.setContent { AdbDiscoveryScreen(SettingsHostPortAction(OnHostChangedRef(vm), OnPortChangedRef(vm), tab)) }
        compose.onNodeWithText("Scan CONNECT").performClick()
        compose.waitForIdle()
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val found = NsdServiceInfo().apply { serviceName = "adb-hu"; serviceType = AdbMdnsDiscovery.SERVICE_ADB_TLS_CONNECT }
        nsd.getDiscoveryListeners(AdbMdnsDiscovery.SERVICE_ADB_TLS_CONNECT)!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(found.apply { host = InetAddress.getByName("127.0.0.1"); port = 37001 })
        compose.onNodeWithText("127.0.0.1:37001").assertExists()
        // The action must switch the tab to SETTINGS and copy host and port into the view model as
        // strings.
        compose.onNodeWithText("Connect & Open Terminal").performClick()
        assertEquals(MainTab.SETTINGS, tab.value)
        assertEquals("127.0.0.1" to "37001", vm.uiState.host to vm.uiState.port)
    }

    @Test
    fun refusesWithoutConnectionOnBadPortOnEmptyCommandAndFailsANonApk() {
        showScreen()
        click("Run")
        awaitLog("Not connected.")
        type("Host", "127.0.0.1")
        type("Port", "55x5")
        click("Connect")
        awaitLog("Invalid host or port.")
        connect()
        click("Run")
        awaitLog("Command is empty.")
        picked = Uri.fromFile(File.createTempFile("broken", ".apk").apply { writeText("not an apk") })
        click("Pick APK")
        click("Install APK")
        awaitLog("Failure")
        assertEquals(0f, vm.uiState.installProgress)
    }
}
