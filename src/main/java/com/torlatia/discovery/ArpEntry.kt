package com.torlatia.discovery

/** One row from the ARP table, joined with OUI vendor name. */
data class ArpEntry(
    var ip: String,
    var mac: String,
    var iface: String,
    /** OUI vendor name, or null if none matched. */
    var ouiVendor: String?,
) {
    /**
     * This empty companion gives a target for extensions declared on ArpEntry.Companion.
     */
    companion object
}
