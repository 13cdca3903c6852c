package com.torlatia.ctv.core.identity

/**
 * SHA-256 hex digests of the current Wi-Fi connection; a field is null when the platform withheld
 * that value.
 */
data class WiFiSignalSnapshot(
    val bssidHash: String?,
    val ssidHash: String?,
    val gatewayIpHash: String?,
)
