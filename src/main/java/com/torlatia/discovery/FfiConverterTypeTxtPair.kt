/*
 * Encodes a TxtPair as two strings, key then value, and its size is their sum. Reading them in the
 * other order would swap key and value without raising any error.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

public object FfiConverterTypeTxtPair: FfiConverterRustBuffer<TxtPair> {
    override fun read(buf: ByteBuffer): TxtPair {
        return TxtPair(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: TxtPair) = (
            FfiConverterString.allocationSize(value.`key`) +
            FfiConverterString.allocationSize(value.`value`)
    )

    override fun write(value: TxtPair, buf: ByteBuffer) {
            FfiConverterString.write(value.`key`, buf)
            FfiConverterString.write(value.`value`, buf)
    }
}
