/*
 * Converts DiscoveredDevice records to and from a ByteBuffer by handing each field to its own
 * converter in one fixed order: host, port, instance name, service type, three optional strings,
 * then the TXT pair sequence. read, write and allocationSize must all list the fields in that same
 * order, because the buffer carries no field names and one swap would misread every later field.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

public object FfiConverterTypeDiscoveredDevice: FfiConverterRustBuffer<DiscoveredDevice> {
    override fun read(buf: ByteBuffer): DiscoveredDevice {
        // Constructor arguments are positional, so this read order decides which field each
        // decoded value fills.
        return DiscoveredDevice(
            FfiConverterString.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceTypeTxtPair.read(buf),
        )
    }

    /**
     * The total is the sum of the eight per-field sizes, so write must emit these fields and
     * nothing more.
     */
    override fun allocationSize(value: DiscoveredDevice) = (
            FfiConverterString.allocationSize(value.`host`) +
            FfiConverterUShort.allocationSize(value.`port`) +
            FfiConverterString.allocationSize(value.`instanceName`) +
            FfiConverterString.allocationSize(value.`serviceType`) +
            FfiConverterOptionalString.allocationSize(value.`model`) +
            FfiConverterOptionalString.allocationSize(value.`vendor`) +
            FfiConverterOptionalString.allocationSize(value.`softwareVersion`) +
            FfiConverterSequenceTypeTxtPair.allocationSize(value.`txtPairs`)
    )

    override fun write(value: DiscoveredDevice, buf: ByteBuffer) {
            FfiConverterString.write(value.`host`, buf)
            FfiConverterUShort.write(value.`port`, buf)
            FfiConverterString.write(value.`instanceName`, buf)
            FfiConverterString.write(value.`serviceType`, buf)
            FfiConverterOptionalString.write(value.`model`, buf)
            FfiConverterOptionalString.write(value.`vendor`, buf)
            FfiConverterOptionalString.write(value.`softwareVersion`, buf)
            FfiConverterSequenceTypeTxtPair.write(value.`txtPairs`, buf)
    }
}
