/*
 * Stores a saved playback-loop manifest (the server envelope text plus summary fields such as
 * hash, plan and timing) and converts it to and from an org.json object. toJson always keeps the
 * envelope as a raw string and can also embed it parsed. fromJson validates the required keys and
 * returns null instead of throwing on a bad record. The output of toJson, with or without the
 * parsed envelope, is accepted again by fromJson.
 */
package com.torlatia.ctv.core.offline

import org.json.JSONObject

internal data class NativeLoopManifestSnapshot(
    val version: Int,
    val screenId: String,
    val fingerprint: String,
    val savedAtMs: Long,
    val expiresAtMs: Long,
    val endpoint: String?,
    val etag: String?,
    val policyVersion: String,
    val deliveryMode: String,
    val planId: String?,
    val loopDurationMs: Long,
    val segmentCount: Int,
    val manifestHash: String,
    val cachedAssetCount: Int,
    val envelopeJson: String,
) {
    /**
     * envelope_json is always written as the raw string. includeEnvelope adds a second key,
     * envelope, holding the same text parsed. fromJson ignores that key, so both forms read back
     * the same.
     */
    fun toJson(includeEnvelope: Boolean = true): JSONObject =
        JSONObject().apply {
            put("version", version)
            put("screen_id", screenId)
            put("fingerprint", fingerprint)
            put("saved_at_ms", savedAtMs)
            put("expires_at_ms", expiresAtMs)
            put("endpoint", endpoint ?: JSONObject.NULL)
            put("etag", etag ?: JSONObject.NULL)
            put("policy_version", policyVersion)
            put("delivery_mode", deliveryMode)
            put("plan_id", planId ?: JSONObject.NULL)
            put("loop_duration_ms", loopDurationMs)
            put("segment_count", segmentCount)
            put("manifest_hash", manifestHash)
            put("cached_asset_count", cachedAssetCount)
            put("envelope_json", envelopeJson)
            if (includeEnvelope) {
                // JSONObject(String) throws JSONException if envelopeJson is not a JSON object. On
                // such a snapshot toJson(true) fails, while toJson(false) still succeeds.
                put("envelope", JSONObject(envelopeJson))
            }
        }

    companion object {
        /**
         * Returns null at the first required field that optNonBlankString or optPositiveLong
         * rejects. The order of the checks changes only how early it stops, not the result.
         */
        fun fromJson(json: JSONObject): NativeLoopManifestSnapshot? {
            val screenId = json.optNonBlankString("screen_id") ?: return null
            val fingerprint = json.optNonBlankString("fingerprint") ?: return null
            val envelopeJson = json.optNonBlankString("envelope_json") ?: return null
            val savedAtMs = json.optPositiveLong("saved_at_ms") ?: return null
            val expiresAtMs = json.optPositiveLong("expires_at_ms") ?: return null
            val policyVersion = json.optNonBlankString("policy_version") ?: return null
            val deliveryMode = json.optNonBlankString("delivery_mode") ?: return null
            val manifestHash = json.optNonBlankString("manifest_hash") ?: return null
            // loop_duration_ms, segment_count and cached_asset_count default to 0 and are not
            // validated, so a record without them still loads. endpoint, etag and plan_id may come
            // back null.
            return NativeLoopManifestSnapshot(
                version = json.optInt("version", 1),
                screenId = screenId,
                fingerprint = fingerprint,
                savedAtMs = savedAtMs,
                expiresAtMs = expiresAtMs,
                endpoint = json.optNullableString("endpoint"),
                etag = json.optNullableString("etag"),
                policyVersion = policyVersion,
                deliveryMode = deliveryMode,
                planId = json.optNullableString("plan_id"),
                loopDurationMs = json.optLong("loop_duration_ms", 0L),
                segmentCount = json.optInt("segment_count", 0),
                manifestHash = manifestHash,
                cachedAssetCount = json.optInt("cached_asset_count", 0),
                envelopeJson = envelopeJson,
            )
        }
    }
}
