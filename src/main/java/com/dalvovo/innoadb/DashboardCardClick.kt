/*
 * Click handler that reports its fixed tab to onCardClick when invoked.
 */
package com.dalvovo.innoadb

internal class DashboardCardClick(
    private val onCardClick: (MainTab) -> Unit,
    private val tab: MainTab,
) : () -> Unit {
    override fun invoke() {
        onCardClick(tab)
    }
}
