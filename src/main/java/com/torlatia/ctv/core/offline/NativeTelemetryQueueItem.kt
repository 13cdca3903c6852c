/*
 * Represents one queued telemetry request, with its target url, the serialized payload, the queue
 * timing and a retry count, and converts it to and from JSON. fromJson returns null if any
 * required string is blank or either timestamp is not positive. toJson can also embed the payload
 * as a parsed object.
 */
package com.torlatia.ctv.core.offline

import org.json.JSONException
import org.json.JSONObject

data class NativeTelemetryQueueItem(
    val version: Int,
    val screenId: String,
    val fingerprint: String,
    val eventKey: String,
    val url: String,
    val payloadJson: String,
    val queuedAtMs: Long,
    val expiresAtMs: Long,
    val attemptCount: Int,
) {
    @Throws(JSONException::class)
    fun toJson(includePayload: Boolean = true): JSONObject {
        return JSONObject().apply {
            put("version", version)
            put("screen_id", screenId)
            put("fingerprint", fingerprint)
            put("event_key", eventKey)
            put("url", url)
            put("payload_json", payloadJson)
            put("queued_at_ms", queuedAtMs)
            put("expires_at_ms", expiresAtMs)
            put("attempt_count", attemptCount)
            // With includePayload the payload appears twice: once as the raw payload_json string
            // and once as a parsed object. JSONObject(payloadJson) throws JSONException if the
            // stored text is not a JSON object.
            if (includePayload) {
                put("payload", JSONObject(payloadJson))
            }
        }
    }

    companion object {
        fun fromJson(json: JSONObject): NativeTelemetryQueueItem? {
            val screenId = json.optNonBlankString("screen_id") ?: return null
            val fingerprint = json.optNonBlankString("fingerprint") ?: return null
            val eventKey = json.optNonBlankString("event_key") ?: return null
            val url = json.optNonBlankString("url") ?: return null
            val payloadJson = json.optNonBlankString("payload_json") ?: return null
            val queuedAtMs = json.optPositiveLong("queued_at_ms") ?: return null
            val expiresAtMs = json.optPositiveLong("expires_at_ms") ?: return null
            // A missing version defaults to 1 and a missing attempt_count to 0.
            return NativeTelemetryQueueItem(
                version = json.optInt("version", 1),
                screenId = screenId,
                fingerprint = fingerprint,
                eventKey = eventKey,
                url = url,
                payloadJson = payloadJson,
                queuedAtMs = queuedAtMs,
                expiresAtMs = expiresAtMs,
                attemptCount = json.optInt("attempt_count", 0),
            )
        }
    }
}
