/*
 * Checks the Wi-Fi service, fine location permission and Wi-Fi state in that order, returning an
 * empty snapshot with the first failing reason. It then maps each cached result that has a BSSID
 * and marks the one matching the current connection's BSSID. Duplicate BSSIDs stay in the list;
 * only uniqueBssidCount collapses them, case-insensitively. The timestamp is when the results were
 * read, not when the platform scanned.
 */
package com.torlatia.ctv.core.identity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat

/**
 * Reads the platform's latest Wi-Fi scan results. No scan is requested here: Android throttles
 * scans and refreshes the results itself, so the cached list is what a heartbeat carries.
 */
object WifiScanCollector {
    /**
     * Without Wi-Fi, location permission, or with Wi-Fi off, the snapshot is empty and names the
     * skip reason.
     */
    @Suppress("DEPRECATION")
    fun collect(context: Context): WifiScanSnapshot {
        // Taken once, so skipped snapshots and full snapshots carry the same read time.
        val now = System.currentTimeMillis()
        fun skipped(reason: String) = WifiScanSnapshot(emptyList(), 0, now, reason)

        val app = context.applicationContext
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return skipped("wifi_unavailable")
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return skipped("location_permission_denied")
        }
        if (!wifi.isWifiEnabled) return skipped("wifi_disabled")

        // Compared case-insensitively with each result's BSSID. A null value matches no result, so
        // no entry is marked connected.
        val connectedBssid = wifi.connectionInfo?.bssid
        // Results without a BSSID are dropped because rawBssid is non-null and serves as the
        // dedupe key.
        val networks = wifi.scanResults.orEmpty().filter { it.BSSID != null }.map { result ->
            WifiScanResult(
                rawBssid = result.BSSID,
                signalStrengthDbm = result.level,
                frequencyMhz = result.frequency,
                channelWidthMhz = channelWidthMhz(result.channelWidth),
                capabilities = result.capabilities.orEmpty(),
                is80211mcResponder = result.is80211mcResponder,
                isConnected = result.BSSID.equals(connectedBssid, ignoreCase = true),
            )
        }
        // For example, three entries for two BSSIDs give three networks and a uniqueBssidCount of
        // 2.
        return WifiScanSnapshot(
            networks = networks,
            uniqueBssidCount = networks.map { it.rawBssid.lowercase() }.distinct().size,
            scanTimestampMs = now,
        )
    }

    /** ScanResult.CHANNEL_WIDTH_* constants in MHz; 80+80 counts as 160. */
    private fun channelWidthMhz(width: Int): Int? = when (width) {
        // Any width constant not listed below maps to null.
        ScanResult.CHANNEL_WIDTH_20MHZ -> 20
        ScanResult.CHANNEL_WIDTH_40MHZ -> 40
        ScanResult.CHANNEL_WIDTH_80MHZ -> 80
        ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
        ScanResult.CHANNEL_WIDTH_320MHZ -> 320
        else -> null
    }
}
