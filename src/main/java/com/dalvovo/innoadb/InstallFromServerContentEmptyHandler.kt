package com.dalvovo.innoadb

// No-op callback; ignores all of its arguments.
object InstallFromServerContentEmptyHandler : (String, Boolean, () -> Unit) -> Unit {
    /**
     * The completion lambda p3 is never invoked, so nothing chains after it.
     */
    override fun invoke(p1: String, p2: Boolean, p3: () -> Unit) {}
}
