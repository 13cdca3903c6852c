/*
 * A callback the native side can call, receiving a Long data value and a Byte poll result.
 */
package com.torlatia.discovery

public fun interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    public fun callback(`data`: Long,`pollResult`: Byte,
    )
}
