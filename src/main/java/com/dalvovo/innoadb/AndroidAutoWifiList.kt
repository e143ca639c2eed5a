/*
 * Feeds the current scanned network names into a lazy list with no stable keys and a null content
 * type. The state is read once per call, so every row indexes the same list snapshot.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class AndroidAutoWifiList(
    private val availableWifiSsids: MutableState<List<String>>,
    private val showWifiScanDialog: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val hotspotSsid: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val list = availableWifiSsids.value
        scope.items(
            count = list.size,
            key = null,
            contentType = ItemContentTypeAt(NullContentType, list),
        ) { index ->
            with(AndroidAutoItemContent(list, showWifiScanDialog, status, hotspotSsid)) { invoke(index) }
        }
    }
}
