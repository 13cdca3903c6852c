/*
 * Converts a list of ArpEntry to and from its form inside a RustBuffer: an element count, then
 * each entry as FfiConverterTypeArpEntry encodes it. read only works if write emitted the same
 * count and order.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

/**
 * An Int count, then each ArpEntry in list order.
 */
public object FfiConverterSequenceTypeArpEntry: FfiConverterRustBuffer<List<ArpEntry>> {
    override fun read(buf: ByteBuffer): List<ArpEntry> {
        val len = buf.getInt()
        return List<ArpEntry>(len) {
            FfiConverterTypeArpEntry.read(buf)
        }
    }

    override fun allocationSize(value: List<ArpEntry>): ULong {
        // An empty list still takes these four bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeArpEntry.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ArpEntry>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeArpEntry.write(it, buf)
        }
    }
}
