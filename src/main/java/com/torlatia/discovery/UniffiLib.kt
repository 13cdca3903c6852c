/*
 * Declares, as a JNA interface, the native functions of the "discovery" library: the discovery
 * calls, functions that manage RustBuffer memory, and one set of future functions for each result
 * type. INSTANCE is loaded lazily on first use, and only after a separate integrity-checking load
 * has been passed through the version and checksum checks. The discovery, buffer and complete
 * functions take a UniffiRustCallStatus, which the native side writes into. Arguments and results
 * that are not primitives travel as RustBuffer values. Each future is addressed by a Long handle,
 * which is shared by the poll, cancel, free and complete functions that carry the same suffix.
 */
package com.torlatia.discovery

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.
//
// The `ffi_uniffi_contract_version` method and all checksum methods are put 
// into `IntegrityCheckingUniffiLib` and these methods are called only once,
// when the library is loaded.
public interface UniffiLib : Library {
    companion object {
        /**
         * by lazy runs this body once, on the first access to INSTANCE. In its default
         * synchronized mode, threads that arrive concurrently wait for that single run. If the
         * body throws, the next access runs it again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // The checking load goes through IntegrityCheckingUniffiLib, so the version and
            // checksum functions are never part of UniffiLib. That library object is used only
            // inside also and is then dropped.
            Native.load(findLibraryName("discovery"), IntegrityCheckingUniffiLib::class.java)
            .also { lib: IntegrityCheckingUniffiLib ->
                uniffiCheckContractApiVersion(lib)
                uniffiCheckApiChecksums(lib)
            }
            // Only this second load becomes INSTANCE. It is reached only if both checks above
            // return normally, because an exception from either one leaves the lazy block first.
            Native.load(findLibraryName("discovery"), UniffiLib::class.java)
        }
    }

    /**
     * uniffi_out_err is a plain JNA Structure, so it is passed by reference. JNA reads the code
     * and error_buf that the native side wrote back into the same Kotlin object after the call.
     */
    fun uniffi_torlatia_discovery_core_fn_func_hello(`name`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * port is a signed 16-bit Short, so a port above 32767 has to be passed as the same 16 bits.
     * For example, 50000.toShort() gives -15536. timeoutMs is a 32-bit Int.
     */
    fun uniffi_torlatia_discovery_core_fn_func_probe_http(`host`: RustBuffer.ByValue, `port`: Short, `timeoutMs`: Int, uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_torlatia_discovery_core_fn_func_probe_http_detailed(`host`: RustBuffer.ByValue, `port`: Short, `timeoutMs`: Int, uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_torlatia_discovery_core_fn_func_read_arp_with_oui(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * serviceTypes goes in as a RustBuffer like the other non-primitive arguments. The only
     * primitive here is the Int timeout.
     */
    fun uniffi_torlatia_discovery_core_fn_func_run_mdns_discovery(`timeoutMs`: Int, `serviceTypes`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_torlatia_discovery_core_fn_func_run_ssdp_discovery(`timeoutMs`: Int, uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * size is a 64-bit Long, matching the width that reserve takes for additional.
     */
    fun ffi_torlatia_discovery_core_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun ffi_torlatia_discovery_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun ffi_torlatia_discovery_core_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * The buffer is passed by value, so nothing the native side does to it shows up in the
     * caller's copy. The returned buffer is the one to keep using.
     */
    fun ffi_torlatia_discovery_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * The JNA callback object passed here has to stay strongly referenced while the native side
     * can still call it. Otherwise it may be garbage-collected before it runs. callbackData is an
     * opaque Long that matches the data parameter of the callback.
     */
    fun ffi_torlatia_discovery_core_rust_future_poll_u8(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_u8(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_u8(`handle`: Long,
    ): Unit

    /**
     * Unsigned results come back in the Kotlin signed type of the same width. For example, a u8 of
     * 255 arrives as the Byte -1, and toUByte() reads it as 255 again. The i8 variant returns the
     * same Byte type.
     */
    fun ffi_torlatia_discovery_core_rust_future_complete_u8(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_torlatia_discovery_core_rust_future_poll_i8(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_i8(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_i8(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_complete_i8(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_torlatia_discovery_core_rust_future_poll_u16(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_u16(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_u16(`handle`: Long,
    ): Unit

    /**
     * The same rule holds at 16 bits: a u16 of 65535 arrives as the Short -1, and toUShort()
     * restores it.
     */
    fun ffi_torlatia_discovery_core_rust_future_complete_u16(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_torlatia_discovery_core_rust_future_poll_i16(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_i16(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_i16(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_complete_i16(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_torlatia_discovery_core_rust_future_poll_u32(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_u32(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_u32(`handle`: Long,
    ): Unit

    /**
     * At 32 bits, a u32 of 4294967295 arrives as the Int -1, and toUInt() restores it.
     */
    fun ffi_torlatia_discovery_core_rust_future_complete_u32(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_torlatia_discovery_core_rust_future_poll_i32(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_i32(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_i32(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_complete_i32(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_torlatia_discovery_core_rust_future_poll_u64(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_u64(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_u64(`handle`: Long,
    ): Unit

    /**
     * A u64 above Long.MAX_VALUE arrives as a negative Long, and toULong() gives back the unsigned
     * value.
     */
    fun ffi_torlatia_discovery_core_rust_future_complete_u64(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_torlatia_discovery_core_rust_future_poll_i64(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_i64(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_i64(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_complete_i64(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_torlatia_discovery_core_rust_future_poll_f32(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_f32(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_f32(`handle`: Long,
    ): Unit

    /**
     * f32 and f64 map to Float and Double, which have the same widths, so no reinterpretation is
     * needed.
     */
    fun ffi_torlatia_discovery_core_rust_future_complete_f32(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float

    fun ffi_torlatia_discovery_core_rust_future_poll_f64(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_f64(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_f64(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_complete_f64(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double

    fun ffi_torlatia_discovery_core_rust_future_poll_pointer(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_pointer(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_pointer(`handle`: Long,
    ): Unit

    /**
     * The return type is nullable because JNA maps a null native pointer to a Kotlin null.
     */
    fun ffi_torlatia_discovery_core_rust_future_complete_pointer(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer?

    fun ffi_torlatia_discovery_core_rust_future_poll_rust_buffer(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit

    /**
     * The buffer returned here is a struct copy, like the RustBuffer results of the discovery
     * functions.
     */
    fun ffi_torlatia_discovery_core_rust_future_complete_rust_buffer(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun ffi_torlatia_discovery_core_rust_future_poll_void(`handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_cancel_void(`handle`: Long,
    ): Unit

    fun ffi_torlatia_discovery_core_rust_future_free_void(`handle`: Long,
    ): Unit

    /**
     * This variant returns no value, so the completion can only report a failure through
     * uniffi_out_err.
     */
    fun ffi_torlatia_discovery_core_rust_future_complete_void(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
}
