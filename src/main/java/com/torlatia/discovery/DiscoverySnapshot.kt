package com.torlatia.discovery

/**
 * Devices found by one discovery run, the [source] that found them and when it was captured.
 */
data class DiscoverySnapshot(
    var devices: List<DiscoveredDevice>,
    /** Which discovery produced the devices. */
    var source: String,
    /** Capture time in milliseconds since the epoch. */
    var capturedAtMs: ULong,
) {
    /**
     * This empty companion gives a target for extensions declared on DiscoverySnapshot.Companion.
     */
    companion object
}
