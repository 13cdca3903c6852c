package com.torlatia.discovery

/**
 * Outcome of a server probe: the [server] that was found, or `null` together
 * with a [skipReason] explaining why none was used.
 */
public data class ProbeResult(
    /** Address where the server answered, or `null` when none was found. */
    public var server: String?,
    /** Why no server was used, or `null`. */
    public var skipReason: String?,
) {
    /**
     * Empty companion lets extension functions be declared on ProbeResult.Companion.
     */
    public companion object
}
