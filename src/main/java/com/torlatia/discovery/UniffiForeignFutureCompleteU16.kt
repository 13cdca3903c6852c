/*
 * Native code calls back with callbackData and a by-value u16 result.
 */
package com.torlatia.discovery

// Callback for u16
internal interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructU16.UniffiByValue,)
}
