/*
 * Encodes a DiscoverySnapshot as its device sequence, then the source string, then the capture
 * time as an unsigned long. The sequence converter lays out each device with the DiscoveredDevice
 * field order, and read and write must keep this order for the bytes to line up.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

public object FfiConverterTypeDiscoverySnapshot: FfiConverterRustBuffer<DiscoverySnapshot> {
    override fun read(buf: ByteBuffer): DiscoverySnapshot {
        return DiscoverySnapshot(
            FfiConverterSequenceTypeDiscoveredDevice.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: DiscoverySnapshot) = (
            FfiConverterSequenceTypeDiscoveredDevice.allocationSize(value.`devices`) +
            FfiConverterString.allocationSize(value.`source`) +
            FfiConverterULong.allocationSize(value.`capturedAtMs`)
    )

    override fun write(value: DiscoverySnapshot, buf: ByteBuffer) {
            FfiConverterSequenceTypeDiscoveredDevice.write(value.`devices`, buf)
            FfiConverterString.write(value.`source`, buf)
            FfiConverterULong.write(value.`capturedAtMs`, buf)
    }
}
