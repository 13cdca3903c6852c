/*
 * Defines the discovery error hierarchy: four subclasses that carry a message, for network, parse,
 * timeout and internal failures.
 */
package com.torlatia.discovery

/**
 * Unified error type for discovery.
 */
sealed class DiscoveryException(message: String): Exception(message) {

    class Network(message: String) : DiscoveryException(message)

    class Parse(message: String) : DiscoveryException(message)

    class Timeout(message: String) : DiscoveryException(message)

    class Internal(message: String) : DiscoveryException(message)

    /**
     * Acts as the error handler for Rust calls and hands the error buffer to
     * FfiConverterTypeDiscoveryError to decode.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<DiscoveryException> {
        override fun lift(error_buf: RustBuffer.ByValue): DiscoveryException = FfiConverterTypeDiscoveryError.lift(error_buf)
    }
}
