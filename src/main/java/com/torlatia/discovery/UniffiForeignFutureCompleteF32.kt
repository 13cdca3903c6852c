/*
 * Native code calls back with callbackData and a by-value f32 result.
 */
package com.torlatia.discovery

// Callback for f32
internal interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructF32.UniffiByValue,)
}
