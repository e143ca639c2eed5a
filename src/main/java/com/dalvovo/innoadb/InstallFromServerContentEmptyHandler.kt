package com.dalvovo.innoadb

// No-op callback; ignores all of its arguments.
object InstallFromServerContentEmptyHandler : (String, Boolean, () -> Unit) -> Unit {
    /**
     * The completion lambda backAction is never invoked, so nothing chains after it.
     */
    override fun invoke(title: String, canGoBack: Boolean, backAction: () -> Unit) {}
}
