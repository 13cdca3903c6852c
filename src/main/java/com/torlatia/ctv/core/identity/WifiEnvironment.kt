package com.torlatia.ctv.core.identity

/**
 * Summary of the Wi-Fi surroundings for the heartbeat. Counts are unique BSSIDs per band;
 * coChannelCount counts the other access points on the connected frequency. When the scan was
 * skipped, the counts are 0 and [skipReason] says why.
 */
data class WifiEnvironment(
    val networkCount: Int,
    val band24GhzCount: Int,
    val band5GhzCount: Int,
    val band6GhzCount: Int,
    val strongestSignalDbm: Int?,
    val medianSignalDbm: Int?,
    val connectedFrequencyMhz: Int?,
    val connectedSignalDbm: Int?,
    val connectedLinkSpeedMbps: Int?,
    val coChannelCount: Int?,
    val scanTimestampMs: Long,
    val skipReason: String? = null,
)
