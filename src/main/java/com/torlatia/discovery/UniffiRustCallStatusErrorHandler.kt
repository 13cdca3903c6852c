/*
 * Converts the error buffer of a call into the error type E.
 */
package com.torlatia.discovery

public interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E

}
