/*
 * Native code calls back with callbackData and a by-value i32 result.
 */
package com.torlatia.discovery

// Callback for i32
internal interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructI32.UniffiByValue,)
}
