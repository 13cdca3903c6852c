package com.torlatia.discovery

/**
 * A device discovered via service browsing.
 */
data class DiscoveredDevice(
    /**
     * Host address.
     */
    var host: String,
    /**
     * Port number.
     */
    var port: UShort,
    /**
     * Instance name.
     */
    var instanceName: String,
    /**
     * Full service type string.
     */
    var serviceType: String,
    /**
     * Optional model string from TXT record.
     */
    var model: String?,
    /**
     * Optional vendor string from TXT record.
     */
    var vendor: String?,
    /**
     * Optional software version string from TXT record.
     */
    var softwareVersion: String?,
    /**
     * All TXT-record key-value pairs.
     */
    var txtPairs: List<TxtPair>,
) {
    /**
     * This empty companion allows extensions on DiscoveredDevice.Companion. Because port is a
     * UShort, it always lies between 0 and 65535.
     */
    companion object
}
