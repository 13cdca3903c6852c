/*
 * Encodes an SsdpSnapshot as the device sequence followed by the capture time as an unsigned long.
 * The SsdpDevice converter lays out each device inside, and read must take the parts in the order
 * write emits them.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

public object FfiConverterTypeSsdpSnapshot: FfiConverterRustBuffer<SsdpSnapshot> {
    override fun read(buf: ByteBuffer): SsdpSnapshot {
        return SsdpSnapshot(
            FfiConverterSequenceTypeSsdpDevice.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: SsdpSnapshot) = (
            FfiConverterSequenceTypeSsdpDevice.allocationSize(value.`devices`) +
            FfiConverterULong.allocationSize(value.`capturedAtMs`)
    )

    override fun write(value: SsdpSnapshot, buf: ByteBuffer) {
            FfiConverterSequenceTypeSsdpDevice.write(value.`devices`, buf)
            FfiConverterULong.write(value.`capturedAtMs`, buf)
    }
}
