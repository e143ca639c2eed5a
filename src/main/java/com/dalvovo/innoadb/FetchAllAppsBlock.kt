/*
 * Binds a Context and, when invoked, returns whatever ServerAppRepository.fetchAllApps yields for
 * that context.
 */
package com.dalvovo.innoadb

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class FetchAllAppsBlock(
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        ServerAppRepository.fetchAllApps(context)
}
