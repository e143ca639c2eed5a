/*
 * Content-type function that returns null for every dashboard item.
 */
package com.dalvovo.innoadb

internal object DashboardItemsNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
