/*
 * Picks the HeadUnit host for installation, first trying a remembered host and otherwise running a
 * full HeadUnitIpv6Finder search. The remembered host wins only if it is non-blank after
 * normalization and passes the telnet test. The finder's progress reports go to the held scope
 * through InstallDownloadedLauncher.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class InstallDownloadedSearch(
    private val rememberedHost: String?,
    private val context: Context,
    private val scope: CoroutineScope,
    private val wizardFeedbackIsError: MutableState<Boolean>,
    private val wizardMessage: MutableState<String>
) : suspend (CoroutineScope) -> HeadUnitIpv6Finder.Result? {

    override suspend fun invoke(receiver: CoroutineScope): HeadUnitIpv6Finder.Result? {
        val remembered = rememberedHost
        if (remembered != null) {
            // Reuse the host found in step 1 if it still answers on telnet
            val normalizedHost = ScopedSocketAddress.normalizeHost(remembered).substringBefore("%")
            // A blank host skips the telnet test; either a blank host or a failed test gives null,
            // so the search below runs.
            val rememberedResult = normalizedHost.takeIf { validHost ->
                validHost.isNotBlank() && testHeadUnitTelnetConnection(validHost)
            }?.let { host ->
                HeadUnitIpv6Finder.Result(
                    host,
                    null,
                    null,
                    "saved HeadUnit host from step 1"
                )
            }

            if (rememberedResult != null) {
                return rememberedResult
            }
        }

        return HeadUnitIpv6Finder.find(context.applicationContext) { message ->
            InstallDownloadedLauncher(scope, wizardFeedbackIsError, wizardMessage).invoke(message)
        }
    }
}
