/*
 * A JNA structure for a Short result and its call status.
 */
package com.torlatia.discovery

/**
 * A u16 travels as a Short with the same 16 bits; returnValue comes before callStatus.
 */
@com.sun.jna.Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU16(
    @JvmField internal var returnValue: Short = 0.toShort(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    /**
     * The by-value variant, for passing the struct's contents directly through JNA.
     */
    internal class UniffiByValue(
        returnValue: Short = 0.toShort(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructU16(returnValue,callStatus,), com.sun.jna.Structure.ByValue

   /**
    * Copies other's fields; returnValue keeps its 16 bits, so a u16 of 65535 stays -1 as a Short.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructU16) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
