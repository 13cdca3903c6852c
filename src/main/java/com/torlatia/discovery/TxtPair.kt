package com.torlatia.discovery

/** One key-value pair from a TXT record. */
data class TxtPair(
    var key: String,
    var value: String,
) {
    /**
     * This empty companion gives a target for extensions declared on TxtPair.Companion.
     */
    companion object
}
