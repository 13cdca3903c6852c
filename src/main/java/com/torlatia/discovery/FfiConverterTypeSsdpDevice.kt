/*
 * Converts SsdpDevice records field by field: a required location string, five optional strings,
 * and a required st string last. Each method walks the fields in this same order, so adding or
 * moving a field means changing read, write and allocationSize together.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

public object FfiConverterTypeSsdpDevice: FfiConverterRustBuffer<SsdpDevice> {
    override fun read(buf: ByteBuffer): SsdpDevice {
        // Arguments map to the constructor by position, so the first and last reads fill the two
        // required strings and the five reads between them fill the optional ones.
        return SsdpDevice(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Each optional field is sized by its own converter, so a null field counts whatever that
     * converter reports for an absent value.
     */
    override fun allocationSize(value: SsdpDevice) = (
            FfiConverterString.allocationSize(value.`location`) +
            FfiConverterOptionalString.allocationSize(value.`server`) +
            FfiConverterOptionalString.allocationSize(value.`friendlyName`) +
            FfiConverterOptionalString.allocationSize(value.`manufacturer`) +
            FfiConverterOptionalString.allocationSize(value.`modelName`) +
            FfiConverterOptionalString.allocationSize(value.`udn`) +
            FfiConverterString.allocationSize(value.`st`)
    )

    override fun write(value: SsdpDevice, buf: ByteBuffer) {
            FfiConverterString.write(value.`location`, buf)
            FfiConverterOptionalString.write(value.`server`, buf)
            FfiConverterOptionalString.write(value.`friendlyName`, buf)
            FfiConverterOptionalString.write(value.`manufacturer`, buf)
            FfiConverterOptionalString.write(value.`modelName`, buf)
            FfiConverterOptionalString.write(value.`udn`, buf)
            FfiConverterString.write(value.`st`, buf)
    }
}
