/*
 * Drives a HeadUnit's Telnet shell over a plain TCP socket, either to run one shell command or to
 * push and install an APK. Both entry points reduce the host to a bare address, build a socket
 * target (unscoped for IPv4 or hostnames, scoped to a phone interface for fe80:: addresses), then
 * talk through TelnetInstallSession in a fixed order: read the banner, send Enter, then send
 * commands and wait for their output. The install path wraps all of this in a phone-side HTTP
 * server that is closed in finally, checks shell-printed markers before installing, and tries
 * progressively simpler pm install flag sets. All status text leaves through the onProgress
 * callback.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.net.Uri
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs an APK on the HeadUnit through its Telnet shell.
 *
 * The flow:
 * 1. Start a tiny local HTTP server on the phone.
 * 2. Connect to HeadUnit Telnet port 23.
 * 3. Ask HeadUnit to wget/curl the APK from the phone.
 * 4. Wait until the APK exists on HeadUnit (__DOWNLOAD_OK__).
 * 5. Run pm install from /data/local/tmp.
 * 6. Confirm Success before deleting the temporary APK.
 */
class TelnetApkInstaller(context: Context) {
    /**
     * Only the application context is kept, so a passed-in Activity context is not retained by the
     * installer.
     */
    private val appContext = context.applicationContext

    suspend fun runShellCommandOnHeadUnit(
        headUnitHost: String,
        command: String,
        timeoutMs: Long = 30_000L,
        onProgress: suspend (String) -> Unit
    ): ShellCommandResult = withContext(Dispatchers.IO) {
        // Any zone suffix is dropped, so "fe80::1%wlan0" becomes "fe80::1"; the scope is
        // re-derived below from the phone's own interfaces instead.
        val cleanHost = ScopedSocketAddress.normalizeHost(headUnitHost).substringBefore("%")
        require(cleanHost.isNotBlank()) { "Enter the HeadUnit IP/IPv6 address." }
        require(command.isNotBlank()) { "Shell command is empty." }

        onProgress("HeadUnit Telnet target: $cleanHost:23")
        onProgress("Command: $command")

        // A colon marks an IPv6 literal; IPv4 addresses and hostnames connect without a scope.
        val target = if (!cleanHost.contains(":")) {
            ScopedSocketAddress.create(cleanHost, HeadUnitIpv6Finder.TELNET_PORT)
        } else {
            // This lookup returns null for any IPv6 host not starting with fe80:, so a global IPv6
            // address also ends in this error.
            val network = findBestInterfaceForIpv6LinkLocal(cleanHost)
                ?: error("Cannot find wlan0 IPv6 scope for the fe80:: address.")
            onProgress("Using Android interface: ${network.name} (#${network.index})")
            ScopedSocketAddress.create(cleanHost, HeadUnitIpv6Finder.TELNET_PORT, network.index, network.name)
        }

        Socket().use { socket ->
            socket.tcpNoDelay = true
            // The connect timeout is 7000 ms; a failure throws to the caller, and use closes the
            // socket.
            socket.connect(target, 7000)
            onProgress("Telnet connected. Preparing shell...")
            val session = TelnetInstallSession(socket)
            session.readWindow(1800, onProgress).takeIf { it.isNotBlank() }?.let {
                onProgress("Initial Telnet response: ${it.take(300)}")
            }

            // The empty line acts as pressing Enter to get a prompt; stty -echo then asks the
            // shell not to echo commands back into captured output, and "|| true" keeps that step
            // from failing on shells without stty.
            session.sendLine("")
            session.readWindow(700, onProgress)
            session.sendLine("stty -echo 2>/dev/null || true")
            session.readWindow(600, onProgress)

            onProgress("Sending shell command...")
            val output = session.sendCommandAndWait(command, timeoutMs, onProgress)
            // Only the last 1600 characters are reported as progress; the full output is returned
            // in the result.
            if (output.isNotBlank()) onProgress("Command output: ${output.takeLast(1600)}") else onProgress("No command output returned. Command was sent.")
            session.sendLine("exit")
            ShellCommandResult(cleanHost, output)
        }
    }

    suspend fun install(
        headUnitHost: String,
        apkUri: Uri,
        apkName: String,
        onProgress: suspend (String) -> Unit
    ): Result = withContext(Dispatchers.IO) {
        val cleanHost = ScopedSocketAddress.normalizeHost(headUnitHost).substringBefore("%")
        require(cleanHost.isNotBlank()) { "Enter the HeadUnit IP/IPv6 address." }
        // The server starts before the try, so it is only closed once start succeeded; finally
        // then closes it on success, error or cancellation.
        val apkHttpServer = SimpleApkHttpServer(appContext, apkUri, apkName).start()
        try {
            val apkUrl = apkHttpServer.buildUrlForHeadUnit()
            onProgress("HTTP server on phone: $apkUrl")
            // A fixed path means each install overwrites the same file; the download command also
            // deletes it first.
            val remoteApk = "/data/local/tmp/innoadb_install.apk"
            onProgress("HeadUnit Telnet target: $cleanHost:23")
            onProgress("Remote APK path: $remoteApk")

            val target = if (!cleanHost.contains(":")) {
                ScopedSocketAddress.create(cleanHost, HeadUnitIpv6Finder.TELNET_PORT)
            } else {
                val network = findBestInterfaceForIpv6LinkLocal(cleanHost)
                    ?: error("Cannot find wlan0 IPv6 scope for the fe80:: address.")
                onProgress("Using Android interface: ${network.name} (#${network.index})")
                ScopedSocketAddress.create(cleanHost, HeadUnitIpv6Finder.TELNET_PORT, network.index, network.name)
            }

            Socket().use { socket ->
                socket.tcpNoDelay = true
                socket.connect(target, 7000)
                onProgress("Telnet connected. Preparing shell...")
                val session = TelnetInstallSession(socket)

                // Let the Telnet login/banner arrive, then press Enter once.
                session.readWindow(1800, onProgress).takeIf { it.isNotBlank() }?.let {
                    onProgress("Initial Telnet response: ${it.take(300)}")
                }
                session.sendLine("")
                session.readWindow(700, onProgress)

                // Download in the foreground and wait for __DOWNLOAD_OK__ before pm install.
                val downloadCommand = buildDownloadCommand(apkUrl, remoteApk)

                onProgress("Sending download command and waiting for file confirmation...")
                // The download gets up to 180 seconds, since the shell command runs in the
                // foreground until the file test prints its marker.
                val downloadOutput = session.sendCommandAndWait(
                    downloadCommand,
                    180_000L,
                    onProgress
                )
                if (downloadOutput.isNotBlank()) {
                    onProgress("Download output: ${downloadOutput.takeLast(1600)}")
                }
                validateDownloadOutput(downloadOutput, remoteApk)

                onProgress("Running pm install from /data/local/tmp...")
                val output = runInstallAttempts(session, remoteApk, onProgress)
                if (output.isNotBlank()) onProgress("Install output: ${output.takeLast(1800)}")

                // Only remove the temp APK once the install reported Success.
                if (!output.contains("Success", ignoreCase = true)) {
                    error("Telnet install did not confirm Success. Output: ${output.takeLast(1800)}")
                }

                // Cleanup is reached only after Success; any earlier error leaves the APK at
                // remoteApk.
                session.sendLine("rm -f $remoteApk")
                session.readWindow(700, onProgress)
                session.sendLine("exit")

                Result(cleanHost, apkUrl, remoteApk, output)
            }
        } finally {
            apkHttpServer.close()
        }
    }

    /**
     * The URL is double-quoted for the shell, with embedded quotes turned into %22 so they cannot
     * end the quoting. The || chain tries toybox wget, then wget, then curl. The ls and wc lines
     * add size evidence, and test -s prints __DOWNLOAD_OK__ only for a non-empty file.
     */
    private fun buildDownloadCommand(apkUrl: String, remoteApk: String): String {
        val quotedUrl = "\"" + apkUrl.replace("\"", "%22") + "\""
        return "rm -f $remoteApk; " +
            "(toybox wget -O $remoteApk $quotedUrl || wget -O $remoteApk $quotedUrl || curl -L -o $remoteApk $quotedUrl); " +
            "chmod 644 $remoteApk 2>/dev/null || true; " +
            "sync; " +
            "ls -l $remoteApk 2>&1; " +
            "(wc -c $remoteApk 2>/dev/null || toybox wc -c $remoteApk 2>/dev/null || true); " +
            "test -s $remoteApk && echo __DOWNLOAD_OK__ || echo __DOWNLOAD_FAILED__"
    }

    /**
     * The marker is mandatory. The size check is optional: for a line such as "  52431
     * /data/local/tmp/innoadb_install.apk" size becomes 52431 and passes, a 0 fails, and if no wc
     * line matches, size stays null and the marker alone decides.
     */
    private fun validateDownloadOutput(output: String, remoteApk: String) {
        if (!output.contains("__DOWNLOAD_OK__")) {
            error("APK was not confirmed on the HeadUnit before installation. Path: $remoteApk. Output: ${output.takeLast(1600)}")
        }
        // Size line printed by `wc -c`: "<bytes> <path>"
        val sizeMatch = Regex("(?m)^\\s*(\\d+)\\s+${Regex.escape(remoteApk)}\\s*$").find(output)
        val size = sizeMatch?.groupValues?.getOrNull(1)?.toLongOrNull()
        if (size != null && size <= 0L) error("APK on the HeadUnit is empty. Output: ${output.takeLast(1600)}")
    }

    /**
     * Echo is switched off again before installing. The flag sets go from fullest to plainest, so
     * an older pm that rejects --user or -g still gets a chance. The loop returns at the first
     * output containing Success; otherwise the text of all four attempts, each under its own "---
     * attempt N ---" label, is returned for the caller's Success check.
     */
    private suspend fun runInstallAttempts(
        session: TelnetInstallSession,
        remoteApk: String,
        onProgress: suspend (String) -> Unit
    ): String {
        session.sendLine("stty -echo 2>/dev/null || true")
        session.readWindow(600, onProgress)

        val commands = listOf(
            "pm install -r -d -t -g --user 0 $remoteApk",
            "pm install -r -d -t --user 0 $remoteApk",
            "pm install -r -d -t $remoteApk",
            "pm install -r $remoteApk"
        )
        val combined = StringBuilder()
        commands.forEachIndexed { index, command ->
            onProgress("Install attempt ${index + 1}/${commands.size}: $command")
            val out = session.sendCommandAndWait(command, 180_000L, onProgress)
            combined.appendLine("--- attempt ${index + 1} ---")
            combined.appendLine(out)
            if (out.contains("Success", ignoreCase = true)) return combined.toString().trim()

            // For "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]" the first pattern yields
            // INSTALL_FAILED_VERSION_DOWNGRADE; if there are no brackets, the second pattern picks
            // a bare INSTALL_FAILED token.
            val failure = Regex("Failure \\[([^]]+)\\]").find(out)?.groupValues?.getOrNull(1)
                ?: Regex("INSTALL_FAILED[^\\s\\]]+").find(out)?.value
            if (!failure.isNullOrBlank()) onProgress("Install attempt ${index + 1} failed: $failure") else onProgress("Install attempt ${index + 1} did not return Success.")
        }
        return combined.toString().trim()
    }

    /**
     * wlan0 is used directly when usable. Otherwise usable interfaces are sorted wlan-named first,
     * then by lowest index, so with eth0 (#3) and wlan1 (#9) the result is wlan1.
     */
    private fun findBestInterfaceForIpv6LinkLocal(host: String): NetworkInterface? {
        if (!host.startsWith("fe80:", ignoreCase = true)) return null
        val direct = NetworkInterface.getByName("wlan0")
        if (direct != null && direct.isUsableForIpv6LinkLocal()) return direct
        return Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUsableForIpv6LinkLocal() }
            .sortedWith(compareByDescending<NetworkInterface> { it.name.startsWith("wlan", true) }.thenBy { it.index })
            .firstOrNull()
    }

    /**
     * An interface qualifies when it is up, not loopback, and holds at least one link-local IPv6
     * address.
     */
    private fun NetworkInterface.isUsableForIpv6LinkLocal(): Boolean {
        if (!isUp || isLoopback) return false
        return Collections.list(inetAddresses).any { it is Inet6Address && it.isLinkLocalAddress }
    }

    /**
     * installOutput holds the labelled output of every pm attempt made, up to and including the
     * one that reported Success.
     */
    data class Result(
        val headUnitHost: String,
        val apkUrl: String,
        val remotePath: String,
        val installOutput: String
    )

    data class ShellCommandResult(
        val headUnitHost: String,
        val output: String
    )
}
