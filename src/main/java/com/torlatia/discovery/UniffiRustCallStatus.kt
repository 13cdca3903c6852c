/*
 * Mirrors the native call-status struct, with field order fixed by FieldOrder. Code 0 means
 * success, 1 means an error carried in error_buf, and 2 means a panic. Any other code makes all
 * three checks false.
 */
package com.torlatia.discovery

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
public open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == 0.toByte()

    fun isError(): Boolean = code == 1.toByte()

    fun isPanic(): Boolean = code == 2.toByte()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue {}

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
