/*
 * Holds one SSDP device's details; location and st are required, while the other fields may be
 * null.
 */
package com.torlatia.discovery

data class SsdpDevice (
    var location: kotlin.String,
    var server: kotlin.String?,
    var friendlyName: kotlin.String?,
    var manufacturer: kotlin.String?,
    var modelName: kotlin.String?,
    var udn: kotlin.String?,
    var st: kotlin.String
) {
    companion object
}
