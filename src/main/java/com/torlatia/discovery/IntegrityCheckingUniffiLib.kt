/*
 * Declares the native functions used to verify the loaded library and chooses the library name to
 * load. It then compares the library's reported contract version and function checksum with
 * constants held here. Either check throws RuntimeException on a mismatch and changes no state.
 */
package com.torlatia.discovery

import com.sun.jna.Library

/**
 * The functions UniffiLib's first load calls once, to check that the native library was built
 * against these bindings. UniffiLib itself never calls them.
 */
internal interface IntegrityCheckingUniffiLib : Library {
    fun uniffi_torlatia_discovery_core_checksum_func_read_arp_with_oui(
    ): Short

    fun ffi_torlatia_discovery_core_uniffi_contract_version(
    ): Int
}

/**
 * The library name JNA loads for componentName. The system property
 * uniffi.component.<componentName>.libraryOverride names another library or path.
 */
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    // A set property replaces the default name as given, with no check that it loads.
    if (libOverride != null) {
        return libOverride
    }
    return "discovery"
}

/**
 * The FFI contract version these bindings speak; a library built for another version has
 * another call layout, so loading stops there.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    val bindings_contract_version = 26
    // This value is read from the loaded library; any difference, higher or lower, fails.
    val scaffolding_contract_version = lib.ffi_torlatia_discovery_core_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Each function's checksum stands for its signature; a mismatch means the native function takes
 * or returns something other than what these bindings pass.
 */
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Only this one function is checked, since it is the only checksum function the interface
    // declares.
    if (lib.uniffi_torlatia_discovery_core_checksum_func_read_arp_with_oui() != 27453.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}
