package com.dalvovo.innoadb

private object DashboardItemsNoContentType : (Any) -> Nothing? {
    /**
     * Returns null for every item, so dashboard items share one content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
