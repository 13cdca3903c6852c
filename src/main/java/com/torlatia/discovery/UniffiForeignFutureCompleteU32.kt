/*
 * Native code calls back with callbackData and a by-value u32 result.
 */
package com.torlatia.discovery

// Callback for u32
internal interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructU32.UniffiByValue,)
}
