/*
 * Native code calls back with callbackData and a by-value i64 result.
 */
package com.torlatia.discovery

// Callback for i64
internal interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructI64.UniffiByValue,)
}
