/*
 * Dedupes scan entries by lowercased BSSID and counts them per band. It takes the strongest and
 * median signal. Connection fields come from the live WifiManager connection, with the scan entry
 * flagged as connected as a fallback. The scan's timestamp and skip reason pass through unchanged.
 */
package com.torlatia.ctv.core.identity

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Turns a Wi-Fi scan and the current connection into the heartbeat's wifiEnvironment.
 */
object WifiEnvironmentAnalyzer {
    /**
     * Returns null when there is no scan at all. Duplicate BSSIDs count once, with their strongest
     * reading.
     */
    @Suppress("DEPRECATION")
    fun analyze(context: Context, wifiScan: WifiScanSnapshot?): WifiEnvironment? {
        if (wifiScan == null) return null
        // For example, aa:bb:… at -70 and AA:BB:… at -55 count as one network at -55.
        val networks = wifiScan.networks
            .groupBy { it.rawBssid.lowercase() }
            .map { (_, readings) -> readings.maxBy { it.signalStrengthDbm } }
        // networkId -1 means the device is not associated with a network. The connection is then
        // treated as absent and the scan entry stands in.
        val connection = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.connectionInfo
            ?.takeIf { it.networkId != -1 }
        // This entry also marks the access point that coChannelCount leaves out.
        val connectedScan = networks.firstOrNull { it.isConnected }
        // The link's own frequency is preferred; the scan entry marked connected stands in for it.
        val connectedFrequency = connection?.frequency?.takeIf { it > 0 } ?: connectedScan?.frequencyMhz
        // Sorted ascending, so the last value is the strongest. Index size/2 is the median, taking
        // the upper middle for even counts: [-80, -70, -60, -50] gives -60.
        val signals = networks.map { it.signalStrengthDbm }.sorted()
        // The band ranges do not overlap. A frequency outside all three counts only toward
        // networkCount.
        return WifiEnvironment(
            networkCount = networks.size,
            band24GhzCount = networks.count { it.frequencyMhz in 2400..2500 },
            band5GhzCount = networks.count { it.frequencyMhz in 4900..5900 },
            band6GhzCount = networks.count { it.frequencyMhz in 5925..7125 },
            strongestSignalDbm = signals.lastOrNull(),
            medianSignalDbm = signals.getOrNull(signals.size / 2),
            connectedFrequencyMhz = connectedFrequency,
            connectedSignalDbm = connection?.rssi ?: connectedScan?.signalStrengthDbm,
            connectedLinkSpeedMbps = connection?.linkSpeed?.takeIf { it > 0 },
            coChannelCount = connectedFrequency?.let { frequency ->
                networks.count { it.frequencyMhz == frequency && !it.isConnected }
            },
            scanTimestampMs = wifiScan.scanTimestampMs,
            skipReason = wifiScan.skipReason,
        )
    }
}
