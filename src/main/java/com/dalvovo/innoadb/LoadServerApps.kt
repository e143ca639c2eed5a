/*
 * Suspends while loading the full server app list through ServerAppRepository.fetchAllApps.
 */
package com.dalvovo.innoadb

import android.content.Context

private suspend fun loadServerApps(context: Context): List<ServerAppRepository.ServerApp> =
    ServerAppRepository.fetchAllApps(context)
