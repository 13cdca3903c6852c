/*
 * A JNA structure for a Byte result and its call status.
 */
package com.torlatia.discovery

/**
 * A u8 travels as a Byte with the same 8 bits; returnValue comes before callStatus.
 */
@com.sun.jna.Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU8(
    @JvmField internal var returnValue: Byte = 0.toByte(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    /**
     * The by-value variant, for handing the struct's contents to native code directly.
     */
    internal class UniffiByValue(
        returnValue: Byte = 0.toByte(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructU8(returnValue,callStatus,), com.sun.jna.Structure.ByValue

   /**
    * Copies both fields; a u8 of 255 stays -1 in the Byte field.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructU8) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
