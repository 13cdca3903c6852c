package com.torlatia.discovery

/**
 * Snapshot of discovered SSDP devices together with the time it was captured.
 */
data class SsdpSnapshot (
    var devices: List<SsdpDevice>,
    var capturedAtMs: kotlin.ULong
) {
    /**
     * An empty companion gives companion extensions a receiver, as in SsdpSnapshot.name.
     */
    companion object
}
