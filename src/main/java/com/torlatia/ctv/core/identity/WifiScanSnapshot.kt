/*
 * Bundles one scan's networks with a separately supplied unique BSSID count, a timestamp and a
 * skip reason that defaults to null.
 */
package com.torlatia.ctv.core.identity

data class WifiScanSnapshot(
    val networks: List<WifiScanResult>,
    val uniqueBssidCount: Int,
    val scanTimestampMs: Long,
    val skipReason: String? = null
)
