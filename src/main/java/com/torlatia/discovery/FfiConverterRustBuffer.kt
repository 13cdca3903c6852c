/*
 * Implementers supply only read, write and allocationSize. lift and lower route through the
 * RustBuffer helpers, which allocate and free the buffers.
 */
package com.torlatia.discovery

/**
 * A converter whose values cross the FFI serialised inside a RustBuffer.
 */
public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)

    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
