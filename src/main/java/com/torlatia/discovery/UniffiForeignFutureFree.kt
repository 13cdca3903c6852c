package com.torlatia.discovery

// Callback to free a foreign future handle
internal interface UniffiForeignFutureFree : com.sun.jna.Callback {
    /**
     * Held in UniffiForeignFuture.free next to the handle it receives.
     */
    fun callback(handle: Long)
}
