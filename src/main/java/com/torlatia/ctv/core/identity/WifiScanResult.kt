/*
 * Holds one scanned Wi-Fi network; callers must pass BSSID, signal, frequency and channel width
 * (null allowed), while the other fields have defaults.
 */
package com.torlatia.ctv.core.identity

data class WifiScanResult(
    val rawBssid: String,
    val signalStrengthDbm: Int,
    val frequencyMhz: Int,
    val channelWidthMhz: Int?,
    val capabilities: String = "",
    val is80211mcResponder: Boolean = false,
    val vendorOui2Byte: Int? = null,
    val isConnected: Boolean = false
)
