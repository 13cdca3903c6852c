/*
 * Frames a list of SsdpDevice as a four-byte count followed by the devices, each encoded by
 * FfiConverterTypeSsdpDevice, so read consumes exactly the bytes write produced.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

/**
 * An Int count, then each SsdpDevice in list order.
 */
public object FfiConverterSequenceTypeSsdpDevice: FfiConverterRustBuffer<List<SsdpDevice>> {
    override fun read(buf: ByteBuffer): List<SsdpDevice> {
        val len = buf.getInt()
        return List<SsdpDevice>(len) {
            FfiConverterTypeSsdpDevice.read(buf)
        }
    }

    override fun allocationSize(value: List<SsdpDevice>): ULong {
        val sizeForLength = 4UL
        // The total is only as exact as each device's own estimate, plus four for the count.
        val sizeForItems = value.map { FfiConverterTypeSsdpDevice.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SsdpDevice>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeSsdpDevice.write(it, buf)
        }
    }
}
