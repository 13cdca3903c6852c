/*
 * Native code calls back with callbackData and a by-value Pointer result struct.
 */
package com.torlatia.discovery

// Callback for Pointer
internal interface UniffiForeignFutureCompletePointer : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructPointer.UniffiByValue,)
}
