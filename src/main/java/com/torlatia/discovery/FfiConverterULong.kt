/*
 * Passes a ULong across the FFI as a Long with the same bit pattern, either as a direct argument
 * or as eight bytes in a buffer.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterULong: FfiConverter<ULong, Long> {
    /**
     * The 64 bits are kept, so values above Long.MAX_VALUE cross as negative Longs.
     */
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        // ULong.MAX_VALUE lowers to -1L.
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
