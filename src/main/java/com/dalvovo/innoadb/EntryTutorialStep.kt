/*
 * Pairs two Int values, title and description, for one tutorial step.
 */
package com.dalvovo.innoadb

internal data class EntryTutorialStep(
    val title: Int,
    val description: Int
)
