/*
 * Maps a native struct of a byte count and a data pointer through JNA, passed by value through the
 * nested ByValue class.
 */
package com.torlatia.discovery

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes owned by the JVM side, lent to the native side (rustbuffer_from_bytes copies them). The
 * order must match the native struct: Int len, then data.
 */
@Structure.FieldOrder("len", "data")
public open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
