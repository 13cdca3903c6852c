package com.torlatia.discovery

/**
 * Snapshot of an mDNS scan: the discovered [devices], their count, how long the
 * discovery ran and when it happened. [skipReason] is `null` unless the scan
 * reported a reason for being skipped.
 */
public data class MdnsSnapshot(
    public val devices: List<NetworkDevice>,
    public val deviceCount: Int,
    public val discoveryDurationMs: Long,
    public val discoveryTimestampMs: Long,
    public val skipReason: String? = null,
)
