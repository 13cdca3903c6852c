/*
 * Native code calls back with callbackData and a by-value RustBuffer result struct.
 */
package com.torlatia.discovery

// Callback for rust buffer
internal interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructRustBuffer.UniffiByValue,)
}
