/*
 * Runs a native call with a status it can fill in and turns any non-success code into an exception
 * before the caller sees the result, so a failed call never returns a value.
 */
package com.torlatia.discovery

/**
 * Throws what status reports: on CALL_ERROR the handler lifts error_buf into E, a panic carries its
 * message (when the buffer has one) in an [InternalException].
 */
internal fun <E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // Only this branch uses errorHandler; panics and unknown codes always become
        // InternalException whatever E is.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // The panic message, if any, is in error_buf; lifting it frees the buffer.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * Runs callback with a fresh call status and checks it afterwards, so an error set by the native
 * side is thrown here, lifted by errorHandler.
 */
internal inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    // On failure this throws, so the callback's value is dropped without being lifted.
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}
