/*
 * JNA structure pairing a future handle with the callback that frees it.
 */
package com.torlatia.discovery

// The base class for all UniFfi Foreign Futures
@com.sun.jna.Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField internal var handle: Long = 0.toLong(),
    @JvmField internal var free: UniffiForeignFutureFree? = null,
) : com.sun.jna.Structure() {
    /**
     * By-value variant for passing the struct itself across native calls.
     */
    internal class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(handle, free), com.sun.jna.Structure.ByValue

   /**
    * Copies both fields from another instance into this one.
    */
   internal fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }

}
