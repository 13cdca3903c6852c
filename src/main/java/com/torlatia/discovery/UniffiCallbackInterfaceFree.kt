package com.torlatia.discovery

// Callback function to delete a Rust handle
internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    /**
     * JNA treats the single method of a Callback interface as the native entry point.
     */
    fun callback(handle: Long)
}
