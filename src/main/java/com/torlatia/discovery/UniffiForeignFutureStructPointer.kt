/*
 * A JNA structure holding a native pointer result, null until set, and the call status.
 */
package com.torlatia.discovery

/**
 * returnValue is a raw native pointer (null by default), followed by callStatus.
 */
@com.sun.jna.Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructPointer(
    @JvmField internal var returnValue: com.sun.jna.Pointer? = null,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    /**
     * Marked Structure.ByValue so JNA passes the struct's contents, not its address.
     */
    internal class UniffiByValue(
        returnValue: com.sun.jna.Pointer? = null,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructPointer(returnValue,callStatus,), com.sun.jna.Structure.ByValue

   /**
    * Only the pointer is copied, not the memory it points to.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructPointer) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
