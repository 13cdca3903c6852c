package com.torlatia.discovery

/**
 * ArpAdapter
 *
 * Reads the current ARP table with OUI vendor names via [readArpWithOui].
 */
object ArpAdapter {

    /**
     * Read the current ARP table, wrapping any failure in the [Result].
     */
    fun read(): Result<List<ArpEntry>> = runCatching {
        // Any exception from readArpWithOui becomes a failed Result instead of propagating.
        readArpWithOui()
    }
}
