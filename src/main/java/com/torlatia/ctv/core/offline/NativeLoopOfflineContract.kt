/*
 * Fixed version numbers and offline limits for manifest age, media cache size and the telemetry
 * queue.
 */
package com.torlatia.ctv.core.offline

object NativeLoopOfflineContract {
    const val CONTRACT_VERSION = 1
    const val BRIDGE_VERSION = 3

    /**
     * 72 * 60 * 60 is computed as Int (259200), and multiplying by 1000L widens it to Long:
     * 259,200,000 ms.
     */
    const val MANIFEST_MAX_AGE_MS = 72 * 60 * 60 * 1000L
    const val MEDIA_CACHE_MAX_BYTES = 512L * 1024L * 1024L
    const val MEDIA_ASSET_MAX_BYTES = 50L * 1024L * 1024L
    const val MEDIA_CACHE_TTL_MS = 72 * 60 * 60 * 1000L
    const val TELEMETRY_QUEUE_LIMIT = 2160
    const val TELEMETRY_QUEUE_TTL_MS = 72 * 60 * 60 * 1000L
}
