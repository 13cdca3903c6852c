package com.torlatia.ctv.core.identity

/** GATT Device Information Service characteristics snapshot. */
data class GattDeviceInfo(
    val rawAddress: String,
    val manufacturer: String?,
    val modelNumber: String?,
    val hardwareRevision: String?,
    val firmwareRevision: String?,
    val durationMs: Long,
)
