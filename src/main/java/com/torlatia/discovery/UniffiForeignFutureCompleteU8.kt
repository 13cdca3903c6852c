/*
 * Native code calls back with callbackData and a by-value u8 result.
 */
package com.torlatia.discovery

// Callback for u8
internal interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructU8.UniffiByValue,)
}
