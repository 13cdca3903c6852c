/*
 * Carries a UShort across the FFI as a Short with the same bits, either as a direct argument or as
 * two bytes in a buffer.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterUShort: FfiConverter<UShort, Short> {
    /**
     * The 16 bits are kept: 65535u lowers to -1 and lifts back to 65535u.
     */
    override fun lift(value: Short): UShort {
        return value.toUShort()
    }

    override fun read(buf: ByteBuffer): UShort {
        return lift(buf.getShort())
    }

    override fun lower(value: UShort): Short {
        return value.toShort()
    }

    /**
     * Two bytes whatever the value, matching what write puts.
     */
    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
