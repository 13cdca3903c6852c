/*
 * Holds a snapshot of one playback transition on a screen and converts it to and from a snake_case
 * JSON object. toJson writes every field and puts JSONObject.NULL for absent optional strings, so
 * every key is always present. fromJson reads those keys back, rejecting the record when a
 * required value is missing and filling defaults for the rest.
 */
package com.torlatia.ctv.core.offline

import org.json.JSONException
import org.json.JSONObject

data class NativePlaybackState(
    val version: Int,
    val screenId: String,
    val fingerprint: String,
    val sessionId: String?,
    val planId: String?,
    val cycleNumber: Long,
    val slotIndex: Int,
    val tier: String?,
    val reservationId: String?,
    val selectedCreativeId: String?,
    val renderedSource: String?,
    val transitionTimestampMs: Long,
    val mediaUrlHash: String?,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("version", version)
            put("screen_id", screenId)
            put("fingerprint", fingerprint)
            // Writing JSONObject.NULL instead of leaving the key out keeps the key present, and
            // fromJson turns it back into null through optNullableString; the same pattern repeats
            // for each optional field below.
            sessionId?.let { put("session_id", it) } ?: put("session_id", JSONObject.NULL)
            planId?.let { put("plan_id", it) } ?: put("plan_id", JSONObject.NULL)
            put("cycle_number", cycleNumber)
            put("slot_index", slotIndex)
            tier?.let { put("tier", it) } ?: put("tier", JSONObject.NULL)
            reservationId?.let { put("reservation_id", it) } ?: put("reservation_id", JSONObject.NULL)
            selectedCreativeId?.let { put("selected_creative_id", it) } ?: put("selected_creative_id", JSONObject.NULL)
            renderedSource?.let { put("rendered_source", it) } ?: put("rendered_source", JSONObject.NULL)
            put("transition_timestamp_ms", transitionTimestampMs)
            mediaUrlHash?.let { put("media_url_hash", it) } ?: put("media_url_hash", JSONObject.NULL)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): NativePlaybackState? {
            // The record is dropped entirely if screen_id or fingerprint is blank or the text
            // "null", or if transition_timestamp_ms is absent, null or not above zero.
            val screenId = json.optNonBlankString("screen_id") ?: return null
            val fingerprint = json.optNonBlankString("fingerprint") ?: return null
            val transitionTimestampMs = json.optPositiveLong("transition_timestamp_ms") ?: return null
            // A missing version reads as 1, cycle_number as 0 and slot_index as -1, so a record
            // stored without slot_index comes back with slot index -1.
            return NativePlaybackState(
                version = json.optInt("version", 1),
                screenId = screenId,
                fingerprint = fingerprint,
                sessionId = json.optNullableString("session_id"),
                planId = json.optNullableString("plan_id"),
                cycleNumber = json.optLong("cycle_number", 0L),
                slotIndex = json.optInt("slot_index", -1),
                tier = json.optNullableString("tier"),
                reservationId = json.optNullableString("reservation_id"),
                selectedCreativeId = json.optNullableString("selected_creative_id"),
                renderedSource = json.optNullableString("rendered_source"),
                transitionTimestampMs = transitionTimestampMs,
                mediaUrlHash = json.optNullableString("media_url_hash"),
            )
        }
    }
}
