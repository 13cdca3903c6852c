/*
 * Reads and writes a list of DiscoveredDevice inside a RustBuffer. It frames the list with a
 * four-byte count and hands every element to FfiConverterTypeDiscoveredDevice.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

/**
 * An Int count, then each DiscoveredDevice in list order.
 */
public object FfiConverterSequenceTypeDiscoveredDevice: FfiConverterRustBuffer<List<DiscoveredDevice>> {
    override fun read(buf: ByteBuffer): List<DiscoveredDevice> {
        val len = buf.getInt()
        // List(len) runs the lambda once per index from 0 upward, so devices come out in the order
        // write put them in.
        return List<DiscoveredDevice>(len) {
            FfiConverterTypeDiscoveredDevice.read(buf)
        }
    }

    override fun allocationSize(value: List<DiscoveredDevice>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeDiscoveredDevice.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DiscoveredDevice>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeDiscoveredDevice.write(it, buf)
        }
    }
}
