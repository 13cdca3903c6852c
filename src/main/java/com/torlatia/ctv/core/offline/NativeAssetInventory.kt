/*
 * Moves a page's cache report for one screen and fingerprint between Kotlin and JSON. toJson
 * writes every field under snake_case keys and fromJson reads the same keys back, so a value
 * round-trips through them. The only exception is the nested assets array, which fromJson never
 * reads. When keys are absent, counts default to 0 and version to 1, so a sparse report still
 * parses as long as its identity fields and timestamp pass.
 */
package com.torlatia.ctv.core.offline

import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's report of which loop assets one screen and fingerprint need and how many of them it
 * has cached. The asset list itself is kept as JSON text.
 */
internal data class NativeAssetInventory(
    val version: Int,
    val screenId: String,
    val fingerprint: String,
    val updatedAtMs: Long,
    val requiredAssetCount: Int,
    val cachedAssetCount: Int,
    val missingAssetCount: Int,
    val failedAssetCount: Int,
    val assetsJson: String,
) {
    /**
     * assets_json is always written. With includeAssets, that text is also parsed into a nested
     * "assets" array, and JSONArray's constructor throws JSONException if it is not an array.
     */
    fun toJson(includeAssets: Boolean = true): JSONObject =
        JSONObject().apply {
            put("version", version)
            put("screen_id", screenId)
            put("fingerprint", fingerprint)
            put("updated_at_ms", updatedAtMs)
            put("required_asset_count", requiredAssetCount)
            put("cached_asset_count", cachedAssetCount)
            put("missing_asset_count", missingAssetCount)
            put("failed_asset_count", failedAssetCount)
            put("assets_json", assetsJson)
            if (includeAssets) {
                // Because the text is parsed here, an assetsJson that is not a JSON array makes
                // the whole toJson call throw. Passing includeAssets = false avoids that parse.
                put("assets", JSONArray(assetsJson))
            }
        }

    companion object {
        /**
         * Returns null when screen_id or fingerprint is missing or blank, or updated_at_ms is not
         * positive. Only assets_json is read back; a nested "assets" array is ignored.
         */
        fun fromJson(json: JSONObject): NativeAssetInventory? {
            val screenId = json.optNonBlankString("screen_id") ?: return null
            val fingerprint = json.optNonBlankString("fingerprint") ?: return null
            // The identity checks run first, so a report that fails them is rejected before any
            // count is read.
            val updatedAtMs = json.optPositiveLong("updated_at_ms") ?: return null
            // The counts are taken as reported, and nothing checks that cached, missing and failed
            // add up to required.
            return NativeAssetInventory(
                version = json.optInt("version", 1),
                screenId = screenId,
                fingerprint = fingerprint,
                updatedAtMs = updatedAtMs,
                requiredAssetCount = json.optInt("required_asset_count", 0),
                cachedAssetCount = json.optInt("cached_asset_count", 0),
                missingAssetCount = json.optInt("missing_asset_count", 0),
                failedAssetCount = json.optInt("failed_asset_count", 0),
                assetsJson = json.optNonBlankString("assets_json") ?: "[]",
            )
        }
    }
}
