/*
 * Holds a paired Bluetooth device's name and address as plain value data.
 */
package com.dalvovo.innoadb

internal data class PairedBluetoothDevice(
    val name: String,
    val address: String,
)
