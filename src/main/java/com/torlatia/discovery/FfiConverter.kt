/*
 * Defines how values cross the Rust FFI: lift and lower convert whole values, while read, write
 * and allocationSize handle the serialised bytes. lowerIntoRustBuffer sizes a buffer with
 * allocationSize, lets write fill it and records how many bytes were written. liftFromRustBuffer
 * runs read over a received buffer and always frees it afterwards.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Converts between a Kotlin type and the type that crosses the FFI. Values inside a RustBuffer
 * are written and read in big-endian order, and allocationSize must cover every byte write puts.
 */
public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)

    /**
     * Writes value into a freshly allocated RustBuffer, which is freed again if writing fails.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also {
                it.order(ByteOrder.BIG_ENDIAN)
            }
            write(value, bbuf)
            // len is the position after write, the number of bytes actually written, which can be
            // smaller than the allocated capacity.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    /**
     * Reads one value from rbuf and frees it. Bytes left over mean both sides disagree on the
     * layout, so they throw.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            // Freeing in finally releases the buffer whether read succeeds, throws, or leaves
            // bytes over.
            RustBuffer.free(rbuf)
        }
    }
}
