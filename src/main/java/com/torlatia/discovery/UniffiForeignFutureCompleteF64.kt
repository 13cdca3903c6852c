/*
 * Native code calls back with callbackData and a by-value f64 result.
 */
package com.torlatia.discovery

// Callback for f64
internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructF64.UniffiByValue,)
}
