/*
 * A JNA structure for a Long result and its call status.
 */
package com.torlatia.discovery

/**
 * A u64 travels as a Long with the same 64 bits; returnValue comes before callStatus.
 */
@com.sun.jna.Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU64(
    @JvmField internal var returnValue: Long = 0.toLong(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    /**
     * The by-value variant, so JNA copies the struct instead of passing its address.
     */
    internal class UniffiByValue(
        returnValue: Long = 0.toLong(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructU64(returnValue,callStatus,), com.sun.jna.Structure.ByValue

   /**
    * Copies both fields; the u64 maximum stays -1 in the Long field.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructU64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
