/*
 * Private suspending function that takes a result string and returns Unit without changing any
 * state.
 */
package com.dalvovo.innoadb

private suspend fun downloadApplicationResult(value: String) = Unit
