/*
 * Sends JSON requests to the control plane through one OkHttpClient. call is the single point that
 * builds the request, attaches the token and screen headers, executes it and parses the body.
 * request narrows call's result to 2xx answers. Each public method then checks the fields it needs
 * and returns null when one is missing. fetchScreenResolution alone inspects a non-2xx body, so it
 * can register an unknown device and try once more.
 */
package com.torlatia.ctv.core.net

import android.util.Log
import com.torlatia.ctv.core.AgentConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * REST client for the control plane at [AgentConfig.apiBaseUrl].
 *
 * Every request reads the device token and screen id from the providers, so changes apply without
 * rebuilding the client; they travel as `Authorization: Bearer` and `X-Screen-Id`. Calls block
 * (run them off the main thread) and give null, or false, on any failure.
 */
class ApiClient(
    private val config: AgentConfig,
    private val tokenProvider: () -> String?,
    private val screenIdProvider: () -> String?,
) {
    data class ScreenResolution(val screenId: String, val venueType: String?, val deviceToken: String?)

    data class ApkManifest(val version: String, val versionCode: Int, val url: String, val changelog: String?)

    data class UploadUrl(val uploadUrl: String, val cdnUrl: String)

    /**
     * One client for all calls: 10 s to connect and 15 s per read.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The screen this device is paired to and its device token. With [preferCachedToken] the
     * stored token is sent and kept by the server if still valid; without it a fresh token is
     * issued. An unknown device is registered and, if [retryAfterRegistration], asked once more.
     */
    fun fetchScreenResolution(
        deviceIdentifier: String,
        retryAfterRegistration: Boolean,
        preferCachedToken: Boolean,
    ): ScreenResolution? {
        /**
         * refreshToken is the inverse of preferCachedToken. The bearer header is sent only when
         * the cached token is preferred.
         */
        val body = JSONObject()
            .put("deviceIdentifier", deviceIdentifier)
            .put("refreshToken", !preferCachedToken)
        /**
         * This uses call rather than request so that a 404 and its JSON error body can be
         * inspected.
         */
        val (code, json) = call("POST", "/api/v1/devices/resolve", body, sendToken = preferCachedToken)
            ?: return null
        if (code == 404 && json?.optString("error") == "device_not_found" && retryAfterRegistration) {
            Log.i(TAG, "Device not registered; registering and retrying resolution")
            // The register call uses call's default and sends the token header if one is
            // available.
            val registered = call("POST", "/api/v1/devices/register", JSONObject().put("deviceIdentifier", deviceIdentifier))
            if (registered == null || registered.first !in 200..299) return null
            // Recursing with retryAfterRegistration = false caps this at one retry. A second
            // device_not_found then fails the screenId check below and gives null.
            return fetchScreenResolution(deviceIdentifier, retryAfterRegistration = false, preferCachedToken)
        }
        val screenId = json?.optString("screenId").orEmpty()
        /**
         * Even a 2xx answer gives null when screenId is missing or blank.
         */
        if (code !in 200..299 || screenId.isBlank()) return null
        /**
         * text turns a missing, JSON-null or blank venueType or deviceToken into null.
         */
        return ScreenResolution(
            screenId = screenId,
            venueType = json?.text("venueType"),
            deviceToken = json?.text("deviceToken"),
        )
    }

    /** Reports a command's outcome over REST; true when the server took it. */
    fun sendCommandAck(commandId: String, status: String, details: JSONObject, screenId: String?): Boolean {
        // JSONObject.put with a null value drops the key, so a null screenId is left out of the
        // body.
        val body = JSONObject().put("status", status).put("details", details).put("screenId", screenId)
        return request("POST", "/api/v1/commands/${encode(commandId)}/ack", body) != null
    }

    /** The newest published build of the APK [name]. */
    fun fetchApkManifest(name: String): ApkManifest? {
        val json = request("GET", "/api/v1/apk/${encode(name)}/manifest") ?: return null
        // versionCode must be present, because optInt alone would give 0. url must be non-blank,
        // while version may be empty.
        if (!json.has("versionCode") || json.optString("url").isBlank()) return null
        return ApkManifest(
            version = json.optString("version"),
            versionCode = json.optInt("versionCode"),
            url = json.optString("url"),
            changelog = json.text("changelog"),
        )
    }

    /** Where to upload a capture ([kind] "screenshot" or "screen_recording") and where it will be served. */
    fun getScreenshotUploadUrl(fingerprint: String, contentType: String? = null, kind: String = "screenshot"): UploadUrl? {
        // A null contentType drops that key, as above.
        val body = JSONObject().put("fingerprint", fingerprint).put("contentType", contentType).put("kind", kind)
        val json = request("POST", "/api/v1/screenshots/upload-url", body) ?: return null
        val uploadUrl = json.optString("uploadUrl")
        val cdnUrl = json.optString("cdnUrl")
        // Both URLs must be non-blank, or the answer counts as a failure.
        return if (uploadUrl.isBlank() || cdnUrl.isBlank()) null else UploadUrl(uploadUrl, cdnUrl)
    }

    /** Posts one heartbeat to [endpoint] and gives the server's JSON answer. */
    fun postHeartbeat(endpoint: String, payload: JSONObject): JSONObject? = request("POST", endpoint, payload)

    /**
     * A 2xx answer with no body or an unparsable body becomes an empty JSONObject, so callers
     * still see success. Any other status, or a failed call, gives null.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject? =
        call(method, path, body)?.takeIf { it.first in 200..299 }?.let { it.second ?: JSONObject() }

    /** Status code and JSON body (null if none), or null when the call itself failed. */
    private fun call(method: String, path: String, body: JSONObject?, sendToken: Boolean = true): Pair<Int, JSONObject?>? =
        try {
            // path is concatenated onto apiBaseUrl with no separator added, and postHeartbeat's
            // endpoint goes through unchanged.
            val request = Request.Builder()
                .url(config.apiBaseUrl + path)
                .method(method, body?.toString()?.toRequestBody(JSON))
                .apply {
                    // Providers are read on every request, and a null or blank value sends no
                    // header.
                    if (sendToken) tokenProvider()?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
                    screenIdProvider()?.takeIf { it.isNotBlank() }?.let { header("X-Screen-Id", it) }
                }
                .build()
            // use closes the response once its body has been read into text.
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) Log.w(TAG, "$method $path -> HTTP ${response.code}")
                // A body that is not a JSON object gives a null JSON half while keeping the status
                // code.
                response.code to text.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
            }
        } catch (e: Exception) {
            // Exceptions from building the request, such as an invalid URL, are caught here
            // together with I/O errors.
            Log.w(TAG, "$method $path failed: ${e.message}")
            null
        }

    /** A string field, or null when it is missing, JSON null or blank. */
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name).ifBlank { null }

    /**
     * URLEncoder produces form encoding, where a space becomes "+". Swapping that for %20 suits a
     * path segment, so "my app" becomes "my%20app". A literal "+" was already encoded as %2B, so
     * the replacement does not touch it.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    companion object {
        private const val TAG = "ApiClient"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
