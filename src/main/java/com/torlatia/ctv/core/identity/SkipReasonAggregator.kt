/*
 * record may be called from any thread. Both methods synchronize on the instance, so no record is
 * lost between the copy and the clear in snapshotAndReset.
 */
package com.torlatia.ctv.core.identity

/**
 * Counts why collectors skipped, per kind and reason, between two heartbeats.
 */
class SkipReasonAggregator {
    private val counts = LinkedHashMap<String, MutableMap<String, Int>>()

    @Synchronized
    fun record(kind: String, reason: String) {
        // For example, recording ("ble", "permission_denied") twice gives ble ->
        // {permission_denied=2}. Kinds and reasons keep their first-seen order.
        counts.getOrPut(kind) { LinkedHashMap() }.merge(reason, 1, Int::plus)
    }

    /**
     * Gives kind -> reason -> count and starts a new batch; null when nothing was recorded.
     */
    @Synchronized
    fun snapshotAndReset(): Map<String, Map<String, Int>>? {
        if (counts.isEmpty()) return null
        // The inner maps are copied, so the returned snapshot is unaffected by the clear and by
        // later records.
        val snapshot = counts.mapValues { (_, reasons) -> reasons.toMap() }
        counts.clear()
        return snapshot
    }
}
