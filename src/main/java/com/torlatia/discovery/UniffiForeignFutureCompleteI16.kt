/*
 * Native code calls back with callbackData and a by-value i16 result.
 */
package com.torlatia.discovery

// Callback for i16
internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructI16.UniffiByValue,)
}
