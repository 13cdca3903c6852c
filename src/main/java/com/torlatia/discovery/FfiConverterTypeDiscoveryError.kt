/*
 * Maps DiscoveryException subclasses to and from a 4-byte integer tag: 1 Network, 2 Parse, 3
 * Timeout, 4 Internal. read takes the tag and then reads one string as the message for the
 * matching subclass, and a tag outside 1 to 4 throws RuntimeException.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

public object FfiConverterTypeDiscoveryError : FfiConverterRustBuffer<DiscoveryException> {
    override fun read(buf: ByteBuffer): DiscoveryException {
        // Example: a buffer that starts with the int 3 yields a Timeout built from the string that
        // follows.
        return when(buf.getInt()) {
            1 -> DiscoveryException.Network(
                FfiConverterString.read(buf)
                )
            2 -> DiscoveryException.Parse(
                FfiConverterString.read(buf)
                )
            3 -> DiscoveryException.Timeout(
                FfiConverterString.read(buf)
                )
            4 -> DiscoveryException.Internal(
                FfiConverterString.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Sized for the tag alone, which matches write, since write emits only the integer tag for
     * each subclass.
     */
    override fun allocationSize(value: DiscoveryException): ULong = 4UL

    override fun write(value: DiscoveryException, buf: ByteBuffer) {
        when(value) {
            is DiscoveryException.Network -> {
                buf.putInt(1)
                Unit
            }
            is DiscoveryException.Parse -> {
                buf.putInt(2)
                Unit
            }
            is DiscoveryException.Timeout -> {
                buf.putInt(3)
                Unit
            }
            is DiscoveryException.Internal -> {
                buf.putInt(4)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
