/*
 * Opens and uninstalls shop apps on the HeadUnit over Telnet, and keeps in SharedPreferences which
 * shop apps were installed and under which package. installedPackageName and saveInstalledApps
 * share the per-app package key, so a package saved for an app is used instead of the list's name
 * until an uninstall removes it. openServerApp and uninstallServerApp work the same way. Each
 * returns at once while isRunning is set, and otherwise sets it and finds a HeadUnit on the IO
 * dispatcher. It then runs one shell command, writes the outcome to status and log, and clears
 * isRunning in a finally block.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.dalvovo.innoadb.ServerAppRepository.ServerApp
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The screen's preferences: the ids of the shop apps installed on the HeadUnit, and the package
// installed for each id.
internal const val INSTALL_PREFS_NAME = "install_from_server"
internal const val KEY_INSTALLED_APP_IDS = "installed_app_ids"
/**
 * The app id is appended to this prefix, so an app with id 42 keeps its package under package_42.
 */
private const val KEY_PACKAGE_PREFIX = "package_"

/** The package installed for [app], else the one the app list names. */
internal fun installedPackageName(installPrefs: SharedPreferences, app: ServerApp): String =
    installPrefs.getString(KEY_PACKAGE_PREFIX + app.id, null).orEmpty().ifBlank { app.packageName }

/** Keeps [ids] as the installed app ids, and [packageName] as the package of [appId]. */
internal fun saveInstalledApps(installPrefs: SharedPreferences, ids: Set<String>, appId: String, packageName: String?) {
    // The inner apply is Kotlin's scope function on the editor, and the outer apply() writes both
    // edits together, asynchronously. Passing null removes the package key, so
    // installedPackageName falls back to the list's packageName.
    installPrefs.edit().putStringSet(KEY_INSTALLED_APP_IDS, ids).apply {
        if (packageName != null) putString(KEY_PACKAGE_PREFIX + appId, packageName) else remove(KEY_PACKAGE_PREFIX + appId)
    }.apply()
}

/**
 * Starts [packageName] on the HeadUnit with the launch command over the Apps installation Telnet
 * session. Returns true when the HeadUnit reports the launch.
 */
internal suspend fun launchServerAppOnHeadUnit(
    context: Context,
    headUnitHost: String,
    packageName: String,
    onProgress: suspend (String) -> Unit
): Boolean {
    // This throws IllegalArgumentException before any connection is made; openServerApp catches it
    // and reports Open failed with this text.
    require(packageName.isNotBlank()) { "The package name of this app is not known." }
    // Any output that lacks Events injected, including empty output, counts as not launched.
    return TelnetApkInstaller(context)
        .runShellCommandOnHeadUnit(headUnitHost, HeadUnitDebugActions.openPackageCommand(packageName), onProgress = onProgress)
        .output.contains("Events injected")
}

/** Opens an installed shop app on the HeadUnit: the wizard's host first, else a search. */
internal fun openServerApp(
    scope: CoroutineScope,
    context: Context,
    isRunning: MutableState<Boolean>,
    logText: MutableState<String>,
    status: MutableState<String>,
    installPrefs: SharedPreferences,
    wizardHeadUnitHost: MutableState<String?>,
    app: ServerApp
) {
    // A second request while one is running is dropped without a message; the flag is cleared in
    // finally on every path.
    if (isRunning.value) return
    isRunning.value = true
    scope.launch {
        try {
            val headUnit = withContext(Dispatchers.IO) {
                openServerAppHeadUnit(wizardHeadUnitHost.value, context, scope, status, logText)
            }
            // A missing HeadUnit is checked first, so the launch is only tried against a found
            // host.
            val message = when {
                headUnit == null -> context.getString(R.string.headunit_not_found)
                launchServerAppOnHeadUnit(
                    context,
                    headUnit.host,
                    installedPackageName(installPrefs, app),
                    OpenServerAppMessageLauncher(scope, status, logText)
                ) -> "${app.name} was opened on the HeadUnit."
                else -> "The HeadUnit did not open ${app.name}."
            }
            openServerAppResult(message, status, logText)
        } catch (e: Exception) {
            openServerAppResult("Open failed: ${e.message}", status, logText)
        } finally {
            isRunning.value = false
        }
    }
}

/** Uninstalls a shop app from the HeadUnit with pm uninstall; "Success" drops it from the installed ids. */
internal fun uninstallServerApp(
    scope: CoroutineScope,
    context: Context,
    isRunning: MutableState<Boolean>,
    logText: MutableState<String>,
    status: MutableState<String>,
    installPrefs: SharedPreferences,
    installedAppIds: MutableState<Set<String>>,
    app: ServerApp
) {
    if (isRunning.value) return
    isRunning.value = true
    scope.launch {
        try {
            val headUnit = withContext(Dispatchers.IO) { findHeadUnit(context, scope, status, logText) }
            if (headUnit == null) {
                uninstallServerAppLog(context.getString(R.string.headunit_not_found), status, logText)
                // Leaving the coroutine here still runs the finally block, so isRunning is reset.
                return@launch
            }
            val packageName = installedPackageName(installPrefs, app)
            require(packageName.isNotBlank()) { "The package name of this app is not known." }
            val output = withContext(Dispatchers.IO) {
                // use closes the socket once the command returns or throws. The connect gives up
                // after 7000 ms and passes the finder's interface index and name along with the
                // host.
                Socket().use { socket ->
                    socket.connect(
                        ScopedSocketAddress.create(headUnit.host, HeadUnitIpv6Finder.TELNET_PORT, headUnit.interfaceIndex, headUnit.interfaceName),
                        7000
                    )
                    val session = SimpleTelnetUninstallSession(socket)
                    val onProgress = uninstallOutputCollector(status, logText)
                    // Output that arrives in the first 1200 ms is read off before the command is
                    // sent.
                    session.readWindow(1200, onProgress)
                    session.sendCommandAndWait("pm uninstall $packageName", 60_000L, onProgress)
                }
            }
            // Success anywhere in the output counts; on failure only the last 300 characters of
            // output are logged.
            if (output.contains("Success")) {
                installedAppIds.value = installedAppIds.value - app.id
                saveInstalledApps(installPrefs, installedAppIds.value, app.id, null)
                uninstallServerAppLog("${app.name} was uninstalled from the HeadUnit.", status, logText)
            } else {
                uninstallServerAppLog("Uninstall of ${app.name} failed: ${output.takeLast(300)}", status, logText)
            }
        } catch (e: Exception) {
            uninstallServerAppLog("Uninstall failed: ${e.message}", status, logText)
        } finally {
            isRunning.value = false
        }
    }
}
