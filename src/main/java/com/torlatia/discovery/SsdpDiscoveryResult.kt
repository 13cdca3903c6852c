package com.torlatia.discovery

/**
 * Result of an SSDP discovery: the discovered devices plus an optional skip reason.
 */
data class SsdpDiscoveryResult(
    val devices: List<SsdpDevice>,
    val skipReason: String? = null
)
