/*
 * For example, null takes 1 byte, and a string takes 1 byte plus FfiConverterString's size for it.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

/**
 * A one-byte flag (0 for null, 1 for present), followed by the string only when it is present.
 */
public object FfiConverterOptionalString: FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? {
        // Only a zero flag means null; any other flag byte is read as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    override fun allocationSize(value: String?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterString.allocationSize(value)
        }
    }

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
