/*
 * JNA structure pairing an f32 return value with a call status.
 */
package com.torlatia.discovery

/**
 * FieldOrder fixes the native memory layout, so the order of these two names must stay as it is.
 */
@com.sun.jna.Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructF32(
    @JvmField internal var returnValue: Float = 0.0f,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    /**
     * By-value variant, so the struct itself is passed in native calls.
     */
    internal class UniffiByValue(
        returnValue: Float = 0.0f,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructF32(returnValue,callStatus,), com.sun.jna.Structure.ByValue

   /**
    * Copies both fields from another instance; callStatus is shared by reference, not cloned.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructF32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
