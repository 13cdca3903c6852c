/*
 * Encodes one ArpEntry as its four fields back to back with no record header, so its size is the
 * sum of the fields' sizes.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

/**
 * The layout is ip, mac, iface, then the optional ouiVendor. All three methods must keep this
 * order, which read's positional arguments share with the constructor.
 */
public object FfiConverterTypeArpEntry: FfiConverterRustBuffer<ArpEntry> {
    /**
     * Kotlin evaluates these arguments left to right, so the first string read is ip and the
     * optional vendor comes last.
     */
    override fun read(buf: ByteBuffer): ArpEntry {
        return ArpEntry(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Each string part is an upper bound, so this sum is one too.
     */
    override fun allocationSize(value: ArpEntry) = (
            FfiConverterString.allocationSize(value.`ip`) +
            FfiConverterString.allocationSize(value.`mac`) +
            FfiConverterString.allocationSize(value.`iface`) +
            FfiConverterOptionalString.allocationSize(value.`ouiVendor`)
    )

    override fun write(value: ArpEntry, buf: ByteBuffer) {
            FfiConverterString.write(value.`ip`, buf)
            FfiConverterString.write(value.`mac`, buf)
            FfiConverterString.write(value.`iface`, buf)
            FfiConverterOptionalString.write(value.`ouiVendor`, buf)
    }
}
