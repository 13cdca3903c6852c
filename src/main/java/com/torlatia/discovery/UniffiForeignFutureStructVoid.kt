/*
 * A JNA structure holding only the call status, for results that carry no value.
 */
package com.torlatia.discovery

/**
 * A unit result has no returnValue, so callStatus is the only field.
 */
@com.sun.jna.Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureStructVoid(
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    /**
     * The by-value variant, so JNA passes the struct itself.
     */
    internal class UniffiByValue(
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructVoid(callStatus,), com.sun.jna.Structure.ByValue

   /**
    * Only the status is copied, as there is nothing else.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructVoid) {
        callStatus = other.callStatus
    }

}
