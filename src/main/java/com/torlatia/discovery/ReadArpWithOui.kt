/*
 * Calls the native ARP reader under a fresh call status. An error is thrown as DiscoveryException
 * before lifting; otherwise the returned buffer becomes the list.
 */
package com.torlatia.discovery

/**
 * Read this machine's ARP table, each row joined with the vendor its MAC's OUI belongs to.
 *
 * @throws DiscoveryException when the native side cannot read or parse the table.
 */
@Throws(DiscoveryException::class)
fun `readArpWithOui`(): List<ArpEntry> {
    return FfiConverterSequenceTypeArpEntry.lift(
        uniffiRustCallWithError(DiscoveryException) { _status ->
            UniffiLib.INSTANCE.uniffi_torlatia_discovery_core_fn_func_read_arp_with_oui(_status)
        }
    )
}
