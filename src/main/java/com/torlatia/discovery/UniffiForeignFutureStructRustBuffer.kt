/*
 * A JNA structure pairing a RustBuffer result with its call status, both embedded by value.
 */
package com.torlatia.discovery

/**
 * returnValue holds the RustBuffer inline, not a pointer to it, followed by callStatus.
 */
@com.sun.jna.Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructRustBuffer(
    @JvmField internal var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    /**
     * The by-value form, so JNA passes the whole struct rather than a pointer to it.
     */
    internal class UniffiByValue(
        returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructRustBuffer(returnValue,callStatus,), com.sun.jna.Structure.ByValue

   /**
    * Copies the RustBuffer field itself; none of the buffer's data bytes are duplicated.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructRustBuffer) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
