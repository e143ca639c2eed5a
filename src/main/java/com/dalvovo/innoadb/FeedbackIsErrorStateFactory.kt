/*
 * Each call creates a new observable Compose Boolean state for the error flag, starting false.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object FeedbackIsErrorStateFactory : () -> MutableState<Boolean> {

    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf<Boolean>(false)
    }
}
