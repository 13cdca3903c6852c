package com.torlatia.ctv.fire.amazon

/**
 * A compact ledger of accepted command IDs. Checking and persisting an ID
 * happen in one synchronized call, so an ID is claimed at most once.
 */
internal class NetworkCommandReceipts(
    private val read: () -> List<String>,
    private val write: (List<String>) -> Boolean
) {
    @Synchronized
    fun claim(commandId: String): Boolean {
        // Blank IDs are never claimed or stored.
        if (commandId.isBlank()) return false
        return try {
            val existing = read()
            // A duplicate is refused without rewriting the ledger.
            if (commandId in existing) return false
            // Keep at most 64 receipts, including the new one.
            write((existing.takeLast(63) + commandId))
        } catch (_: Exception) {
            // A failed read or write counts as not claimed. Otherwise the write's own result
            // decides the outcome.
            false
        }
    }
}
