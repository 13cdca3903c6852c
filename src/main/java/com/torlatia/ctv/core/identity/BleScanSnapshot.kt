package com.torlatia.ctv.core.identity

/**
 * One BLE scan window. With a [skipReason] no scan ran, so the device list is empty.
 */
data class BleScanSnapshot(
    val devices: List<BleDeviceObservation>,
    val deviceCount: Int,
    val scanDurationMs: Long,
    val skipReason: String? = null,
)

/**
 * One advertiser seen during the scan: its strongest RSSI, how often it was seen, the first
 * manufacturer id it advertised, and "ibeacon" or "eddystone" when it is such a beacon.
 */
data class BleDeviceObservation(
    val rawAddress: String,
    val rssiDbm: Int,
    val sightings: Int,
    val manufacturerId: Int?,
    val beaconType: String?,
)
