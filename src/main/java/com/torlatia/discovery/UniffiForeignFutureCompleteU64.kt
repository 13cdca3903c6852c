/*
 * Native code calls back with callbackData and a by-value u64 result.
 */
package com.torlatia.discovery

// Callback for u64
internal interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructU64.UniffiByValue,)
}
