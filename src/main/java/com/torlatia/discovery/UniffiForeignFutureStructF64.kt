/*
 * JNA structure pairing an f64 return value with a call status.
 */
package com.torlatia.discovery

/**
 * FieldOrder fixes the native memory layout, so the order of these two names must stay as it is.
 */
@com.sun.jna.Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructF64(
    @JvmField internal var returnValue: Double = 0.0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    /**
     * By-value variant, so the struct itself is passed in native calls.
     */
    internal class UniffiByValue(
        returnValue: Double = 0.0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructF64(returnValue,callStatus,), com.sun.jna.Structure.ByValue

   /**
    * Copies both fields from another instance; callStatus is shared by reference, not cloned.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructF64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
