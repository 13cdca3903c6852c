/*
 * Holds the metadata for one cached media file and converts it to and from an org.json object with
 * snake_case keys. toJson writes every field and uses JSON null for absent optional values.
 * fromJson reads such an object back and returns null instead of throwing when a required field
 * fails its check, so callers can drop unreadable records.
 */
package com.torlatia.ctv.core.offline

import org.json.JSONObject

internal data class NativeCachedMediaAsset(
    val version: Int,
    val screenId: String,
    val fingerprint: String,
    val sourceUrl: String,
    val urlHash: String,
    val contentType: String?,
    val byteCount: Long,
    val storedAtMs: Long,
    val expiresAtMs: Long,
    val priority: Int,
    val role: String?,
    val assetHash: String,
) {
    /**
     * nativeAssetUrl is only written into the output as native_asset_url; fromJson never reads
     * that key, so it does not survive a round trip.
     */
    fun toJson(nativeAssetUrl: String? = null): JSONObject =
        JSONObject().apply {
            put("version", version)
            put("screen_id", screenId)
            put("fingerprint", fingerprint)
            put("source_url", sourceUrl)
            put("url_hash", urlHash)
            // JSONObject.NULL keeps the key present with a JSON null, whereas putting a Kotlin
            // null into org.json removes the key.
            put("content_type", contentType ?: JSONObject.NULL)
            put("byte_count", byteCount)
            put("stored_at_ms", storedAtMs)
            put("expires_at_ms", expiresAtMs)
            put("priority", priority)
            put("role", role ?: JSONObject.NULL)
            put("asset_hash", assetHash)
            put("native_asset_url", nativeAssetUrl ?: JSONObject.NULL)
        }

    companion object {
        fun fromJson(json: JSONObject): NativeCachedMediaAsset? {
            val screenId = json.optNonBlankString("screen_id") ?: return null
            val fingerprint = json.optNonBlankString("fingerprint") ?: return null
            val sourceUrl = json.optNonBlankString("source_url") ?: return null
            val urlHash = json.optNonBlankString("url_hash") ?: return null
            // A missing byte_count falls back to 0, and the check below rejects it, along with any
            // negative value.
            val byteCount = json.optLong("byte_count", 0L)
            if (byteCount <= 0L) return null
            val storedAtMs = json.optPositiveLong("stored_at_ms") ?: return null
            val expiresAtMs = json.optPositiveLong("expires_at_ms") ?: return null
            val assetHash = json.optNonBlankString("asset_hash") ?: return null
            // Optional fields get defaults: version is 1 when absent, and priority is 3 when
            // absent. A stored priority below 1 is raised to 1, so 0 or -5 becomes 1, while 7
            // stays 7.
            return NativeCachedMediaAsset(
                version = json.optInt("version", 1),
                screenId = screenId,
                fingerprint = fingerprint,
                sourceUrl = sourceUrl,
                urlHash = urlHash,
                contentType = json.optNullableString("content_type"),
                byteCount = byteCount,
                storedAtMs = storedAtMs,
                expiresAtMs = expiresAtMs,
                priority = json.optInt("priority", 3).coerceAtLeast(1),
                role = json.optNullableString("role"),
                assetHash = assetHash,
            )
        }
    }
}
