/*
 * Serializes a list of TxtPair into a RustBuffer and back: write puts the count and then each pair
 * through FfiConverterTypeTxtPair, and read rebuilds the list from that count.
 */
package com.torlatia.discovery

import java.nio.ByteBuffer

/**
 * An Int count, then each TxtPair in list order.
 */
public object FfiConverterSequenceTypeTxtPair: FfiConverterRustBuffer<List<TxtPair>> {
    override fun read(buf: ByteBuffer): List<TxtPair> {
        val len = buf.getInt()
        return List<TxtPair>(len) {
            FfiConverterTypeTxtPair.read(buf)
        }
    }

    override fun allocationSize(value: List<TxtPair>): ULong {
        // For three pairs this is 4 plus the three pairs' sizes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTxtPair.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TxtPair>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeTxtPair.write(it, buf)
        }
    }
}
