/*
 * Encodes a ProbeResult as two optional strings, server first and skip reason second. read, write
 * and allocationSize follow that same order, because the buffer holds only values and a swapped
 * order would exchange the two fields.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

public object FfiConverterTypeProbeResult: FfiConverterRustBuffer<ProbeResult> {
    override fun read(buf: ByteBuffer): ProbeResult {
        return ProbeResult(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: ProbeResult) = (
            FfiConverterOptionalString.allocationSize(value.`server`) +
            FfiConverterOptionalString.allocationSize(value.`skipReason`)
    )

    override fun write(value: ProbeResult, buf: ByteBuffer) {
            FfiConverterOptionalString.write(value.`server`, buf)
            FfiConverterOptionalString.write(value.`skipReason`, buf)
    }
}
