/*
 * Supplies a new Compose boolean state starting false; each call returns a separate instance.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StoreCodePaymentScreenState {
    fun createShowStoreCodePaymentScreenState(): MutableState<Boolean> = mutableStateOf(false)
}
