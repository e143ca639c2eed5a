package com.dalvovo.innoadb

/**
 * One way of reaching the HeadUnit for wireless Android Auto; the service starts and stops it.
 */
interface HeadUnitConnectionStrategy {
    fun start()

    fun stop()
}
