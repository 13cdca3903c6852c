/*
 * Native code calls back with callbackData and a by-value void result.
 */
package com.torlatia.discovery

// Callback for unit (void)
internal interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructVoid.UniffiByValue,)
}
