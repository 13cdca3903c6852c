/*
 * A JNA structure for an Int result and its call status.
 */
package com.torlatia.discovery

/**
 * A u32 travels as an Int with the same 32 bits; returnValue comes before callStatus.
 */
@com.sun.jna.Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU32(
    @JvmField internal var returnValue: Int = 0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    /**
     * The by-value variant, so JNA copies the struct's contents rather than passing a pointer.
     */
    internal class UniffiByValue(
        returnValue: Int = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructU32(returnValue,callStatus,), com.sun.jna.Structure.ByValue

   /**
    * Copies both fields; a u32 of 4294967295 stays -1 in the Int field.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructU32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
