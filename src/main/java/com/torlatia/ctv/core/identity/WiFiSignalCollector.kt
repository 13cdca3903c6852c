/*
 * Reads the connected network's BSSID, SSID and DHCP gateway and drops the platform's placeholder
 * values. It hashes whatever remains, and each field stays null when its value was withheld.
 */
package com.torlatia.ctv.core.identity

import android.content.Context
import android.net.wifi.WifiManager
import java.security.MessageDigest

/**
 * Reads the current Wi-Fi connection and keeps only hashes of its BSSID, SSID and gateway
 * address, so the raw values never leave the device.
 */
object WiFiSignalCollector {
    // What the platform reports in place of the real values when the caller may not see them.
    private const val UNKNOWN_SSID = "<unknown ssid>"
    private const val REDACTED_BSSID = "02:00:00:00:00:00"

    /**
     * Returns null without Wi-Fi or when no connection value could be read.
     */
    @Suppress("DEPRECATION")
    fun collect(context: Context): WiFiSignalSnapshot? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        val info = wifi.connectionInfo
        // Lowercased before hashing, so the same BSSID gives the same digest whatever case the
        // platform reports.
        val bssid = info?.bssid?.lowercase()?.takeUnless { it == REDACTED_BSSID }
        // Surrounding quotes are stripped, so the digest covers the network name alone.
        val ssid = info?.ssid?.removeSurrounding("\"")?.takeUnless { it.isEmpty() || it == UNKNOWN_SSID }
        // DhcpInfo holds the IPv4 address with its first octet in the lowest byte.
        val gateway = wifi.dhcpInfo?.gateway?.takeIf { it != 0 }?.let { ip ->
            (0 until 4).joinToString(".") { ((ip shr (8 * it)) and 0xff).toString() }
        }
        if (bssid == null && ssid == null && gateway == null) return null
        return WiFiSignalSnapshot(
            bssidHash = bssid?.let(::sha256),
            ssidHash = ssid?.let(::sha256),
            gatewayIpHash = gateway?.let(::sha256),
        )
    }

    /**
     * Hex digest of the string's UTF-8 bytes, always 64 lowercase characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
