/*
 * Finds the HeadUnit for the wizard: a host remembered from step 1 is tried first, and
 * HeadUnitIpv6Finder searches only when that fails.
 */
package com.dalvovo.innoadb

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * A null or blank host, or one failing the telnet test, falls through; the saved host is tested
 * without any "%" zone suffix.
 */
internal suspend fun findHeadUnit(
    rememberedHost: String?,
    context: Context,
    scope: CoroutineScope,
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardMessage: MutableState<String>,
): HeadUnitIpv6Finder.Result? {
    // Try the host remembered from step 1 before scanning for the HeadUnit.
    rememberedHost
        ?.let { host -> ScopedSocketAddress.normalizeHost(host).substringBefore("%") }
        ?.takeIf { host -> host.isNotBlank() && testHeadUnitTelnetConnection(host) }
        ?.let { host ->
            return HeadUnitIpv6Finder.Result(
                host,
                null,
                null,
                "saved HeadUnit host from step 1",
            )
        }
    // The lambda, when invoked, launches the "finding the HeadUnit" progress message in scope.
    return HeadUnitIpv6Finder.find(
        context = context.applicationContext,
    ) { launchWizardFindHeadUnit(scope, wizardFeedbackIsError, wizardMessage) }
}
