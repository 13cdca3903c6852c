/*
 * Moves Kotlin strings across the FFI as UTF-8 bytes. lift and lower handle a string that fills a
 * whole RustBuffer, while read and write handle one embedded in a larger buffer.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

/**
 * A string on its own crosses the FFI as a RustBuffer holding just its UTF-8 bytes; inside another
 * buffer it is an Int byte length followed by those bytes.
 */
public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            // The buffer is freed even when decoding throws, so value must not be used after lift.
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteArr = value.toByteArray(Charsets.UTF_8)
        val rbuf = RustBuffer.alloc(byteArr.size.toULong())
        rbuf.asByteBuffer()!!.put(byteArr)
        return rbuf
    }

    /**
     * The length prefix counts UTF-8 bytes, which can be up to three per UTF-16 char.
     */
    override fun allocationSize(value: String): ULong {
        val sizeForLength = 4UL
        // For "é", one char but two UTF-8 bytes, this reserves 4 + 3 = 7 bytes while write uses 4
        // + 2 = 6.
        val sizeForString = value.length.toULong() * 3UL
        return sizeForLength + sizeForString
    }

    override fun write(value: String, buf: ByteBuffer) {
        val byteArr = value.toByteArray(Charsets.UTF_8)
        buf.putInt(byteArr.size)
        buf.put(byteArr)
    }
}
