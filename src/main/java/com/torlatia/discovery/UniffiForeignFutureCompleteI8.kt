/*
 * Native code calls back with callbackData and a by-value i8 result.
 */
package com.torlatia.discovery

// Callback for i8
internal interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructI8.UniffiByValue,)
}
