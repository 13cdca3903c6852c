package com.torlatia.discovery

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * JNA lays out fields in this order, so it must match the native struct: capacity, then len, then
 * data.
 */
@Structure.FieldOrder("capacity", "len", "data")
public open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    /** Internal: copy all the structure fields from [other]. */
    internal fun setValue(other: RustBuffer) {
        this.capacity = other.capacity
        this.len = other.len
        this.data = other.data
    }

    /**
     * JNA passes ByValue as a copied struct and ByReference as a pointer.
     */
    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    /** Wrap this buffer's payload in a big-endian [ByteBuffer], or return `null`
     * when there is no data. */
    fun asByteBuffer(): ByteBuffer? =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            // Allocate a new buffer using the default allocator.
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.ffi_torlatia_discovery_core_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(handler, status)
            // A null data pointer is rejected even when the status check passes, so callers always
            // get a writable buffer.
            if (value.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return value
        }

        /**
         * Build a [RustBuffer.ByValue] directly from its fields.
         */
        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue =
            RustBuffer.ByValue().also {
                // ULong values above Long.MAX_VALUE wrap to negative here; 2^63 becomes
                // Long.MIN_VALUE.
                it.capacity = capacity.toLong()
                it.len = len.toLong()
                it.data = data
            }

        internal fun free(buf: RustBuffer.ByValue) {
            // Free a `RustBuffer`.
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.ffi_torlatia_discovery_core_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(handler, status)
        }
    }
}
