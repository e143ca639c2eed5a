/*
 * Runs shell commands on a HeadUnit over the phone's Wi-Fi by reusing HeadUnitIpv6Finder discovery
 * and TelnetApkInstaller's shell session. The discovery path checks for a wlan IPv6 link-local
 * address, asks the finder for a host, then runs the command with a 70-second timeout. It wraps
 * the output with the scoped host and the discovery source. The manual path skips both checks and
 * uses a host the caller supplies. The VIN path runs a fixed read command and extracts the VIN
 * from the output with a regex, and all network work runs on Dispatchers.IO.
 */
package com.dalvovo.innoadb

import android.content.Context
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HeadUnitDebugActions {

    /**
     * headUnitHost holds the discovered scopedHost on the discovery path, but the trimmed caller
     * input on the manual path.
     */
    data class Result(
        val headUnitHost: String,
        val source: String,
        val output: String
    )

    /**
     * vin is null when the output has no 17-character match, while rawOutput keeps the full text
     * either way.
     */
    data class VehicleVinResult(
        val headUnitHost: String,
        val source: String,
        val vin: String?,
        val rawOutput: String
    )

    const val READ_VEHICLE_VIN_COMMAND = "cat /sys/devices/system/canbus_pin_interface.0/vehicle_info"

    /** Starts a package's launcher activity on the HeadUnit; apps are opened this way everywhere. */
    fun openPackageCommand(packageName: String) = "monkey -p $packageName -c android.intent.category.LAUNCHER 1"

    fun stopPackageCommand(packageName: String) = "am force-stop $packageName"

    /**
     * Reads the vehicle VIN using the same HeadUnit discovery helper and the same
     * TelnetApkInstaller shell session that Apps installation uses.
     */
    suspend fun readVehicleVinUsingAppsInstallFlow(
        context: Context,
        onProgress: suspend (String) -> Unit
    ): VehicleVinResult = withContext(Dispatchers.IO) {
        // Wi-Fi and discovery failures from the shared flow reach the caller as
        // IllegalStateException, with no VIN result built.
        val result = runCommandUsingAppsInstallFlow(
            context = context,
            command = READ_VEHICLE_VIN_COMMAND,
            actionLabel = "read vehicle VIN",
            onProgress = onProgress
        )

        VehicleVinResult(
            headUnitHost = result.headUnitHost,
            source = result.source,
            vin = parseVehicleVin(result.output),
            rawOutput = result.output
        )
    }

    /** Opens an app on the HeadUnit (its launcher activity) through the Apps installation flow. */
    suspend fun openPackageUsingAppsInstallFlow(
        context: Context,
        packageName: String,
        onProgress: suspend (String) -> Unit
    ): Result = runCommandUsingAppsInstallFlow(
        context = context,
        command = openPackageCommand(packageName),
        actionLabel = "open $packageName",
        onProgress = onProgress
    )

    suspend fun runCommandUsingAppsInstallFlow(
        context: Context,
        command: String,
        actionLabel: String,
        onProgress: suspend (String) -> Unit
    ): Result = withContext(Dispatchers.IO) {
        // The application context is used rather than the caller's, so the helpers are never
        // handed a short-lived activity context.
        val appContext = context.applicationContext

        // This fails fast before discovery starts, because finding a HeadUnit assumes the phone
        // has joined its Wi-Fi.
        if (!hasWifiIpv6LinkLocal()) {
            throw IllegalStateException("HeadUnit Wi-Fi is not detected. Connect the phone to the HeadUnit Wi-Fi first, same as Apps installation.")
        }

        onProgress("Using the same HeadUnit discovery as Apps installation...")

        // A null from the finder is turned into an exception, so the code below always has a host.
        val discoveredHeadUnit = HeadUnitIpv6Finder.find(appContext) { message ->
            onProgress(message)
        } ?: throw IllegalStateException("HeadUnit not found with Apps installation discovery.")

        onProgress("HeadUnit: ${discoveredHeadUnit.scopedHost} (${discoveredHeadUnit.source})")
        onProgress("Using the same Telnet connection/session as Apps installation to $actionLabel...")

        val executor = TelnetApkInstaller(appContext)
        // The unscoped host is used for the connection, while the Result reports scopedHost.
        val shellResult = executor.runShellCommandOnHeadUnit(
            headUnitHost = discoveredHeadUnit.host,
            command = command,
            timeoutMs = 70_000L,
            onProgress = onProgress
        )

        Result(
            headUnitHost = discoveredHeadUnit.scopedHost,
            source = discoveredHeadUnit.source,
            output = shellResult.output
        )
    }

    suspend fun runManualCommandUsingAppsTelnet(
        context: Context,
        headUnitHost: String,
        command: String,
        actionLabel: String,
        timeoutMs: Long,
        onProgress: suspend (String) -> Unit
    ): Result = withContext(Dispatchers.IO) {
        // Trimming turns " fe80::1 " into "fe80::1", and a blank host fails with
        // IllegalArgumentException.
        val normalizedHost = headUnitHost.trim()
        if (normalizedHost.isBlank()) {
            throw IllegalArgumentException("HeadUnit IP/IPv6 address is empty.")
        }

        onProgress("Using Apps installation Telnet session for manual target to $actionLabel...")
        // No Wi-Fi or link-local check is made here, so the target does not have to come from
        // discovery.
        val executor = TelnetApkInstaller(context.applicationContext)
        val result = executor.runShellCommandOnHeadUnit(
            headUnitHost = normalizedHost,
            command = command,
            timeoutMs = timeoutMs,
            onProgress = onProgress
        )
        Result(
            headUnitHost = normalizedHost,
            source = "manual target",
            output = result.output
        )
    }

    /** True when an active Wi-Fi interface has an IPv6 link-local address. */
    fun hasWifiIpv6LinkLocal(): Boolean {
        return try {
            // A null enumeration counts as no interfaces, and only interfaces that are up and
            // named like "wlan0" are checked.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { networkInterface ->
                networkInterface.isUp &&
                    networkInterface.name.startsWith("wlan") &&
                    networkInterface.inetAddresses.toList().any { address ->
                        address is Inet6Address && address.isLinkLocalAddress
                    }
            }
        } catch (e: SocketException) {
            false
        }
    }

    /** Extracts the first 17-character VIN (letters I, O and Q excluded) from the command output. */
    fun parseVehicleVin(output: String): String? {
        // Input is uppercased first so lowercase VINs match; find returns the first match, so a
        // run of 18 allowed characters yields its first 17.
        return Regex("[A-HJ-NPR-Z0-9]{17}").find(output.uppercase())?.value
    }
}
