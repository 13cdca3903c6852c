/*
 * Runs remote device-management operations on an Amazon Fire TV by binding to a system service for
 * each call and wrapping the outcome in a CallResult or a byte capture. Every public operation
 * goes through withService, which binds, waits for the connection, runs one block and unbinds.
 * withFeature and withNetworkFeature first check a feature flag, and withNetworkFeature also
 * checks the API version. Service responses are read by reflection: a public "code" and "message"
 * field decide success and error text, and modelToMap turns response objects into nested maps for
 * the details. Screenshots and recordings arrive either inline or as offset-addressed chunks, and
 * the device-side capture session is cleared afterwards.
 */
package com.torlatia.ctv.fire.amazon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.amazon.ads.ema.api.IDeviceManagement
import com.amazon.ads.ema.api.model.CacheClearOptions
import com.amazon.ads.ema.api.model.ScreenRecordConfig
import com.amazon.ads.ema.api.model.ScreenRecordStatus
import com.amazon.ads.ema.api.model.WifiConfig
import java.lang.reflect.Modifier
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * No service handle is kept between calls: each public method binds, uses and unbinds on its own,
 * so calls share no connection state and each one blocks its caller while it binds.
 */
class AmazonRemoteManagementClient(private val context: Context) {
    /**
     * Outcome of one operation; a failure can be built from the error text alone, because details
     * default to an empty map.
     */
    data class CallResult(
        val success: Boolean,
        val details: Map<String, Any?> = emptyMap(),
        val error: String? = null,
    )

    /**
     * Because this is a data class holding a ByteArray, its generated equals and hashCode compare
     * the array by reference, not by content.
     */
    data class ScreenshotCapture(
        val bytes: ByteArray,
        val contentType: String,
        val details: Map<String, Any?>,
    )

    /**
     * Same shape as ScreenshotCapture; it is returned by the scaled screenshot and by screen
     * recording.
     */
    data class MediaCapture(
        val bytes: ByteArray,
        val contentType: String,
        val details: Map<String, Any?>,
    )

    /**
     * A failure in the API version read becomes a null version and does not stop the status reads
     * that follow.
     */
    fun getDeviceStatus(): CallResult = withService { service ->
        val apiVersion = runCatching { service.getApiVersion() }.getOrNull()
        /**
         * Each read is isolated by readResponse, so a throwing or failed read yields (null,
         * message) and the remaining reads still run.
         */
        val (deviceInfo, deviceInfoError) = readResponse("device info", DeviceInfoProvider(service))
        val (systemResources, resourceError) = readResponse("system resources", SystemResourcesProvider(service))
        val (network, networkError) = readResponse("network status", NetworkStatusProvider(service))
        /**
         * The HDMI status is read only when this refresh succeeds; a failed refresh skips the wait
         * and the status read.
         */
        val (hdmiRefresh, hdmiRefreshError) = readResponse("HDMI/CEC status refresh", HdmiRefreshProvider(service))
        // Give the display a moment to answer the refresh before reading the HDMI status.
        val (hdmi, hdmiError) = if (hdmiRefresh != null) {
            try {
                // Blocks the calling thread for the refresher's settle delay before the status
                // read.
                Thread.sleep(HdmiCecStatusRefresher.SETTLE_DELAY_MS)
                readResponse("HDMI status", HdmiStatusProvider(service))
            } catch (e: InterruptedException) {
                // Restores the interrupt flag, so code further up the stack still sees the
                // interruption.
                Thread.currentThread().interrupt()
                null to "Amazon HDMI status wait was interrupted"
            }
        } else {
            // The refresh error becomes the HDMI error, so the details explain why no HDMI status
            // is present.
            null to hdmiRefreshError
        }
        /**
         * HDMI errors are left out on purpose; they are reported through hdmiError and do not
         * affect success.
         */
        val responseErrors = listOfNotNull(
            deviceInfoError,
            resourceError,
            networkError,
        )
        /**
         * One usable core read is enough. For example, if device info fails but network succeeds,
         * success is true and responseErrors lists only the device info error.
         */
        val hasRealData = deviceInfo != null || systemResources != null || network != null
        /**
         * Kotlin's map plus lets the right-hand entries win on a key clash; responseErrors becomes
         * null when there were none.
         */
        val details = AmazonRemoteManagementContracts.deviceStatusDetails(
            apiVersion = apiVersion,
            deviceInfo = modelToMap(deviceInfo),
            systemResources = modelToMap(systemResources),
            networkStatus = modelToMap(network),
            hdmiStatus = modelToMap(hdmi),
            hdmiError = hdmiError,
        ) + mapOf(
            "hdmiRefresh" to modelToMap(hdmiRefresh),
            "responseErrors" to responseErrors.takeIf { it.isNotEmpty() },
        )
        /**
         * When no core read succeeded, the joined read errors become the error; ifBlank supplies a
         * fixed message if that join is empty.
         */
        CallResult(
            success = hasRealData,
            details = details,
            error = if (hasRealData) null else responseErrors.joinToString("; ").ifBlank { "Amazon device status returned no usable data" },
        )
    } ?: unavailable()

    /**
     * A null from withService (no service, no permission, bind timeout or a thrown exception) is
     * turned into unavailable().
     */
    fun clearApplicationCaches(): CallResult = withService { service ->
        if (!isFeatureSupported(service, "CACHE_CLEAR")) {
            // Including amazonRemoteManagement=true tells the caller the service was reached but
            // lacks the feature, unlike unavailable(), which has no details.
            return@withService CallResult(false, mapOf("amazonRemoteManagement" to true), "Amazon cache clear is not supported on this device")
        }
        // Clears only this app's own cache; the system cache is left alone.
        val options = CacheClearOptions().apply {
            systemCache = false
            appCache = true
            packageNames = arrayOf(context.packageName)
        }
        amazonCallResult("cache clear", service.clearCache(options), mapOf("cache" to "cleared"))
    } ?: unavailable()

    // Reports a screenshot's metadata and size without returning the image bytes.
    fun captureScreenshot(format: String = "JPEG", quality: Int = 80): CallResult {
        // Any null from captureScreenshotBytes (unsupported feature, failed response, no data,
        // bind failure) produces the same unavailable message.
        val screenshot = captureScreenshotBytes(format, quality)
        return if (screenshot != null) {
            // The image bytes are not returned; the "bytes" key holds only their count.
            CallResult(
                true,
                screenshot.details + mapOf(
                    "amazonRemoteManagement" to true,
                    "contentType" to screenshot.contentType,
                    "bytes" to screenshot.bytes.size,
                ),
            )
        } else {
            unavailable("Amazon screenshot capture is not available")
        }
    }

    /**
     * Returns null for every failure path, including exceptions, which withService catches, so
     * callers cannot tell why a capture failed.
     */
    fun captureScreenshotBytes(format: String = "JPEG", quality: Int = 80): ScreenshotCapture? =
        withService { service ->
            if (!isFeatureSupported(service, "SCREENSHOT")) return@withService null
            // Unrecognised formats fall back to JPEG, for example "gif" becomes "JPEG".
            val imageFormat = normalizeImageFormat(format)
            // Tracks whether a device-side capture may need clearing; the finally block calls
            // clearScreenshot only when this is set.
            var hasActiveChunkedSession = false
            try {
                // Quality is clamped to 1..100, so 0 becomes 1 and 150 becomes 100.
                val response = service.captureScreen(imageFormat, quality.coerceIn(1, 100))
                if (!isAmazonResponseSuccess(response)) return@withService null
                val data = response.data ?: return@withService null
                // The device either returns the image inline in imageData or signals a chunked
                // transfer that must be fetched by offset.
                val bytes = if (data.imageData != null && data.imageData.isNotEmpty()) {
                    hasActiveChunkedSession = true
                    // The inline bytes go through the shared bounded-payload helper together with
                    // the screenshot byte limit and both sizes the device declared.
                    AmazonRemoteManagementContracts.boundedDirectPayload(
                        label = "Amazon screenshot",
                        data = data.imageData,
                        maxBytes = AmazonRemoteManagementContracts.MAX_SCREENSHOT_BYTES,
                        declaredSizes = listOf(data.fileSizeBytes, data.totalSize),
                    ).bytes
                } else if (data.chunked || data.totalSize > 0L) {
                    hasActiveChunkedSession = true
                    // Chunks are fetched one offset at a time; both declared sizes are passed on
                    // to the chunk reader.
                    readScreenshotChunks(service, listOf(data.fileSizeBytes, data.totalSize))
                } else {
                    // Neither inline data nor a chunked transfer means there is nothing to read,
                    // and no clearing is needed.
                    null
                }
                if (bytes == null) return@withService null
                ScreenshotCapture(
                    bytes = bytes,
                    contentType = contentTypeFor(data.format ?: imageFormat),
                    details = mapOf(
                        "format" to (data.format ?: imageFormat),
                        "widthPx" to data.widthPx,
                        "heightPx" to data.heightPx,
                        "fileSizeBytes" to data.fileSizeBytes,
                        "chunked" to data.chunked,
                        "totalSize" to data.totalSize,
                        "response" to modelToMap(response),
                    ),
                )
            } finally {
                // Failures while clearing are swallowed, so they cannot replace the capture result
                // or an exception already in flight.
                if (hasActiveChunkedSession) runCatching { service.clearScreenshot() }
            }
        }

    /**
     * Follows the same inline-or-chunked flow as captureScreenshotBytes but asks the service for a
     * scaled capture; maxWidth is normalized by the contracts helper before the call.
     */
    fun captureScaledScreenshotBytes(format: String = "JPEG", quality: Int = 80, maxWidth: Int = 1280): MediaCapture? =
        withService { service ->
            if (!isFeatureSupported(service, "SCREENSHOT")) return@withService null
            val imageFormat = normalizeImageFormat(format)
            var hasActiveChunkedSession = false
            try {
                // The scaled capture takes a bounding box (path, maxWidth, maxHeight), not a quality;
                // a maxHeight of 0 leaves the height unbounded.
                val response = service.captureScreenScaled(
                    imageFormat,
                    AmazonRemoteManagementContracts.normalizeScaledScreenshotMaxWidth(maxWidth),
                    0,
                )
                if (!isAmazonResponseSuccess(response)) return@withService null
                val data = response.data ?: return@withService null
                // Same two delivery modes as the full-size capture, and the same byte limit.
                val bytes = if (data.imageData != null && data.imageData.isNotEmpty()) {
                    hasActiveChunkedSession = true
                    AmazonRemoteManagementContracts.boundedDirectPayload(
                        label = "Amazon screenshot",
                        data = data.imageData,
                        maxBytes = AmazonRemoteManagementContracts.MAX_SCREENSHOT_BYTES,
                        declaredSizes = listOf(data.fileSizeBytes, data.totalSize),
                    ).bytes
                } else if (data.chunked || data.totalSize > 0L) {
                    hasActiveChunkedSession = true
                    readScreenshotChunks(service, listOf(data.fileSizeBytes, data.totalSize))
                } else {
                    null
                }
                // A null here means neither delivery mode produced bytes.
                if (bytes == null) return@withService null
                MediaCapture(
                    bytes = bytes,
                    contentType = contentTypeFor(data.format ?: imageFormat),
                    details = mapOf(
                        "format" to (data.format ?: imageFormat),
                        "widthPx" to data.widthPx,
                        "heightPx" to data.heightPx,
                        "fileSizeBytes" to data.fileSizeBytes,
                        "chunked" to data.chunked,
                        "totalSize" to data.totalSize,
                        "response" to modelToMap(response),
                    ),
                )
            } finally {
                // Clears the device-side capture under the same flag rule as the full-size
                // capture.
                if (hasActiveChunkedSession) runCatching { service.clearScreenshot() }
            }
        }

    // Records a short clip, clamped to 1-20 seconds, and returns its MP4 bytes.
    fun captureScreenRecordingBytes(durationSeconds: Int = 5, resolution: String = "720p", bitrateMbps: Int = 4): MediaCapture? =
        withService(timeoutMs = 2500L) { service ->
            if (!isFeatureSupported(service, "SCREEN_RECORD")) return@withService null
            // Settings are clamped before the call: duration 30 becomes 20, bitrate 0 becomes 1
            // and bitrate 12 becomes 8.
            val config = ScreenRecordConfig().apply {
                this.durationSeconds = durationSeconds.coerceIn(1, 20)
                this.resolution = normalizeRecordingResolution(resolution)
                this.bitrateMbps = bitrateMbps.coerceIn(1, 8)
            }
            // Started outside the try, so a failed start returns without calling
            // clearScreenRecord.
            val startResponse = service.startScreenRecord(config)
            if (!isAmazonResponseSuccess(startResponse)) return@withService null
            try {
                // Null means no status was ever read within the wait window.
                val status = waitForScreenRecord(service, config.durationSeconds) ?: return@withService null
                if (!isAmazonResponseSuccess(status)) return@withService null
                // The wait also stops on failure states such as "failed" or "error"; this check
                // rejects those, and it also rejects a null state.
                if (status.state?.lowercase(Locale.ROOT) !in FINISHED_RECORDING_STATES) return@withService null
                // The reported file size is passed to the chunk reader as the declared size.
                val bytes = readScreenRecordChunks(service, listOf(status.fileSizeBytes)) ?: return@withService null
                MediaCapture(
                    bytes = bytes,
                    contentType = "video/mp4",
                    details = mapOf(
                        "durationSeconds" to config.durationSeconds,
                        "resolution" to config.resolution,
                        "bitrateMbps" to config.bitrateMbps,
                        "status" to modelToMap(status),
                        "fileSizeBytes" to status.fileSizeBytes,
                    ),
                )
            } finally {
                // Runs on every path after a successful start, including rejected states and
                // exceptions, and its own failure is ignored.
                runCatching { service.clearScreenRecord() }
            }
        }

    // Turn display output on or off through HDMI CEC. This controls the display device, not Fire TV.
    fun setDisplayPower(powerOn: Boolean): CallResult = withFeature("HDMI_CEC", SetDisplayPowerCall(powerOn, this))

    // Toggle display power through HDMI CEC.
    fun toggleDisplayPower(): CallResult = withFeature("HDMI_CEC") { service ->
        amazonCallResult("display power toggle", service.toggleDisplayPower(), mapOf("power" to "toggle"))
    }

    // Wake the screen.
    fun wakeScreen(): CallResult = withService { service ->
        amazonCallResult("wake screen", service.wakeScreen(), mapOf("power" to "wake_screen"))
    } ?: unavailable("Amazon wake screen is not available")

    // Ask the attached display device to refresh and report HDMI/CEC capabilities.
    fun refreshHdmiCecStatus(): CallResult = withFeature("HDMI_CEC") { service ->
        val outcome =
            HdmiCecStatusRefresher.execute(
                refresh = HdmiRefreshProvider(service),
                responseCode = ResponseCodeExtractor,
                responseMessage = ResponseMessageExtractor,
                readStatus = HdmiStatusProvider(service),
            )
        // Success and error come directly from the refresher's outcome; the response and status
        // are flattened with modelToMap.
        CallResult(
            success = outcome.success,
            details = mapOf(
                "amazonRemoteManagement" to true,
                "action" to "refresh_hdmi_cec_status",
                "response" to modelToMap(outcome.response),
                "hdmiStatus" to modelToMap(outcome.status),
            ),
            error = outcome.error,
        )
    }

    // Volume-up or volume-down through HDMI CEC.
    fun adjustVolume(volumeUp: Boolean): CallResult = withFeature("HDMI_CEC", AdjustVolumeCall(volumeUp, this))

    // Set display volume through HDMI CEC.
    fun setVolumeLevel(level: Int): CallResult = withFeature("HDMI_CEC", SetVolumeLevelCall(level, this))

    // Mute or unmute by toggling HDMI CEC mute state.
    fun toggleMute(): CallResult = withFeature("HDMI_CEC") { service ->
        amazonCallResult("mute toggle", service.toggleMute(), mapOf("muted" to "toggle"))
    }

    // Read the current screen rotation.
    fun getScreenRotation(): CallResult = withService { service ->
        val screenRotation = service.screenRotation
        // The same object is both the response and the detail, and amazonCallResult adds the
        // rotation detail only when the response succeeded.
        amazonCallResult("screen rotation get", screenRotation, mapOf("rotation" to modelToMap(screenRotation)))
    } ?: unavailable()

    // Set screen rotation after normalizing the requested value.
    fun setScreenRotation(rotation: String): CallResult {
        // An unrecognised value fails before any binding, so the service is never contacted.
        val normalized = normalizeRotation(rotation)
            ?: return CallResult(false, error = "Invalid rotation. Expected landscape, portrait, reverse_landscape, or reverse_portrait")
        return withService(block = SetScreenRotationCall(normalized, this)) ?: unavailable()
    }

    // Inspect OTA update state.
    fun getUpdateStatus(): CallResult = withFeature("OTA_UPDATE") { service ->
        val updateStatus = service.updateStatus
        // Like the other amazonCallResult users, the updateStatus detail appears only when the
        // response succeeded.
        amazonCallResult("update status", updateStatus, mapOf("updateStatus" to modelToMap(updateStatus)))
    }

    // Check Amazon-managed updates for the CMS app.
    fun checkCmsUpdate(forceApply: Boolean): CallResult = withFeature("OTA_UPDATE", CheckCmsUpdateCall(forceApply, this))

    // Check Amazon OS update availability.
    fun checkOsUpdate(forceApply: Boolean): CallResult = withFeature("OTA_UPDATE", CheckOsUpdateCall(forceApply, this))

    // Ask Amazon remote management to restart the CMS app.
    fun restartCmsApp(): CallResult = withService { service ->
        amazonCallResult("CMS restart", service.restartCms(), mapOf("action" to "restart_cms"))
    } ?: unavailable("Amazon CMS restart is not available")

    // Request a device reboot now or after a delay.
    fun rebootDevice(delaySeconds: Int = 0): CallResult = withService(block = RebootDeviceCall(delaySeconds, this)) ?: unavailable()

    // Perform a Fire TV factory reset through Amazon tooling.
    fun factoryResetDevice(wipeExternalStorage: Boolean): CallResult =
        withService(block = FactoryResetDeviceCall(wipeExternalStorage, this)) ?: unavailable()

    // List Wi-Fi networks visible to the device, at most 200.
    fun getVisibleNetworks(): CallResult = withNetworkFeature("WIFI_SCAN") { service ->
        val response = service.visibleNetworks
        // A failed or null response gives an error built from its code and message, with no
        // networks listed.
        if (!isAmazonResponseSuccess(response)) {
            CallResult(false, error = amazonResponseError("Wi-Fi discovery", response))
        } else {
            // take runs before map, so no more than 200 entries are ever converted; a null list
            // becomes empty.
            val networks = response.networks.orEmpty().take(200).map {
                mapOf("ssid" to it.ssid, "bssid" to it.bssid, "securityType" to it.securityType, "signalLevel" to it.signalLevel, "signalDbm" to it.signalDbm, "frequency" to it.frequency, "hidden" to it.hidden)
            }
            CallResult(true, mapOf("networks" to networks))
        }
    }

    // The device applies Wi-Fi configuration asynchronously, so success only means the request
    // was accepted; connectivity is not verified here.
    fun configureWifi(
        ssid: String,
        password: String?,
        securityType: String,
        hidden: Boolean = false,
        priority: Int = 0,
    ): CallResult {
        // The length is counted in UTF-8 bytes, not characters: 17 copies of "é" are 34 bytes and
        // are rejected, while 16 copies are 32 bytes and pass. A NUL character is also rejected.
        if (ssid.toByteArray(Charsets.UTF_8).size !in 1..32 || ssid.contains('\u0000')) {
            return CallResult(false, error = "Wi-Fi SSID must contain 1-32 UTF-8 bytes")
        }
        // All validation runs before binding, so invalid input never reaches the service.
        val normalizedSecurity = normalizeWifiSecurityType(securityType)
            ?: return CallResult(false, error = "Unsupported Wi-Fi security type")
        val secret = password.orEmpty()
        // Every type except OPEN needs a non-empty password; for OPEN the password is ignored.
        if (normalizedSecurity != "OPEN" && secret.isEmpty()) {
            return CallResult(false, error = "Invalid Wi-Fi configuration")
        }
        // Password is limited to 128 UTF-8 bytes with no NUL, and priority to 0..100; both
        // failures share one generic message.
        if (secret.toByteArray(Charsets.UTF_8).size > 128 ||
            secret.contains('\u0000') ||
            priority !in 0..100
        ) {
            return CallResult(false, error = "Invalid Wi-Fi configuration")
        }
        return withNetworkFeature("WIFI_CONFIG") { service ->
            val config = WifiConfig().apply {
                this.ssid = ssid
                // OPEN networks are always sent an empty password, even when the caller supplied
                // one.
                this.password = if (normalizedSecurity == "OPEN") "" else secret
                this.securityType = normalizedSecurity
                this.hidden = hidden
                this.priority = priority
                // No static IP configuration is sent.
                staticIp = null
            }
            try {
                val response = service.configureWifi(config)
                val accepted = isAmazonResponseSuccess(response)
                CallResult(
                    success = accepted,
                    details = mapOf(
                        "connectionStatus" to "connecting",
                        "responseCode" to response?.code,
                    ),
                    error = if (accepted) null else {
                        "Amazon Wi-Fi configuration failed (code ${response?.code ?: 503}); connectivity is unverified"
                    },
                )
            } finally {
                // Drops the password reference from the config after the call, on both success and
                // exception.
                config.password = null
            }
        }
    }

    fun getTimezoneList(): CallResult =
        withNetworkFeature("TIMEZONE_CONFIG") { service ->
            val response = service.timezoneList
            if (!isAmazonResponseSuccess(response)) {
                // An early return keeps failed listings from reaching the success mapping below.
                return@withNetworkFeature CallResult(false, error = amazonResponseError("timezone list", response))
            }
            CallResult(
                true,
                mapOf(
                    "currentTimezoneId" to response.currentTimezoneId,
                    "timezones" to response.timezones.orEmpty().map { timezone ->
                        mapOf(
                            "id" to timezone.id,
                            "displayName" to timezone.displayName,
                            "gmtOffset" to timezone.gmtOffset,
                        )
                    },
                ),
            )
        }

    /**
     * Makes three service calls: a list to validate the id, a set, and a second list to read the
     * result back.
     */
    fun setTimezone(timezoneId: String): CallResult =
        withNetworkFeature("TIMEZONE_CONFIG") { service ->
            val availableTimezones = service.timezoneList
            // Only ids that appear exactly in the device's own list are accepted; if the list read
            // fails, the request is rejected as not offered.
            if (isAmazonResponseSuccess(availableTimezones) &&
                availableTimezones.timezones.orEmpty().any { it.id == timezoneId }
            ) {
                val response = service.setTimezone(timezoneId)
                if (!isAmazonResponseSuccess(response)) {
                    return@withNetworkFeature CallResult(false, error = amazonResponseError("timezone set", response))
                }
                // The readback is what decides success, so a set that is accepted but not applied
                // is still reported as a failure.
                val verification = service.timezoneList
                val verified = isAmazonResponseSuccess(verification) &&
                    verification.currentTimezoneId == timezoneId
                return@withNetworkFeature CallResult(
                    success = verified,
                    details = mapOf(
                        "timezoneId" to timezoneId,
                        "currentTimezoneId" to verification?.currentTimezoneId,
                        "autoTimezoneDisabled" to true,
                    ),
                    error = if (verified) null else "Timezone change accepted but device readback did not confirm it",
                )
            }
            // Reached when the list read failed or the id is not in it.
            CallResult(false, error = "Select a timezone reported by this device")
        }

    /**
     * Requires API 1.2 or later. Parts are compared as numbers: "1.10" gives major 1, minor 10 and
     * passes; "1.beta" gives minor 0 and fails; a null version gives 0.0 and fails; "2" passes.
     */
    private fun withNetworkFeature(
        feature: String,
        block: (IDeviceManagement) -> CallResult,
    ): CallResult = withService { service ->
        val api = service.apiVersion
            ?.split('.')
            ?.map { it.toIntOrNull() ?: 0 }
            .orEmpty()
        val major = api.getOrElse(0) { 0 }
        val minor = api.getOrElse(1) { 0 }
        if (major > 1 || major == 1 && minor >= 2) {
            // Both failure branches give the same message, so the caller cannot tell a low version
            // from a missing feature.
            if (isFeatureSupported(service, feature)) block(service)
            else CallResult(false, error = "Amazon API 1.2 or later with $feature is required")
        } else CallResult(false, error = "Amazon API 1.2 or later with $feature is required")
    } ?: unavailable("Amazon network management unavailable; check firmware, permission and connectivity")

    /**
     * An unsupported feature returns a failure that still says the service was reached; only a
     * binding failure becomes unavailable().
     */
    private fun withFeature(feature: String, block: (IDeviceManagement) -> CallResult): CallResult = withService { service ->
        if (!isFeatureSupported(service, feature)) {
            CallResult(false, mapOf("amazonRemoteManagement" to true), "Amazon feature $feature is not supported on this device")
        } else {
            block(service)
        }
    } ?: unavailable()

    /**
     * Passes the features, the block and this client to WithAnyFeatureBlock; a null from
     * withService becomes unavailable().
     */
    private fun withAnyFeature(features: List<String>, block: (IDeviceManagement) -> CallResult): CallResult =
        withService(block = WithAnyFeatureBlock(features, block, this)) ?: unavailable()

    /**
     * A throwing feature query counts as unsupported.
     */
    internal fun isFeatureSupported(service: IDeviceManagement, feature: String): Boolean =
        runCatching { service.isFeatureSupported(feature) }.getOrDefault(false)

    /**
     * Blocks the calling thread for up to timeoutMs while binding. ServiceConnection callbacks are
     * delivered on the main thread, so calling this from the main thread waits out the whole
     * timeout and returns null.
     */
    private fun <T> withService(timeoutMs: Long = 1_500L, block: (IDeviceManagement) -> T?): T? {
        // No service class or no permission returns null before any binding is attempted.
        val serviceName = RemoteManagementAvailability.availableServiceClass(context) ?: return null
        if (!RemoteManagementAvailability.hasRequiredPermission(context)) return null
        // Binds through the application context, so the binding is not tied to a shorter-lived
        // Activity or Service context.
        val appContext = context.applicationContext
        // Counted down by the first connect or disconnect callback; await then makes the service
        // assignment visible to this thread.
        val latch = CountDownLatch(1)
        var service: IDeviceManagement? = null
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = IDeviceManagement.Stub.asInterface(binder)
                latch.countDown()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // A disconnect also releases the waiter, but with a null service the block is
                // skipped and the call returns null.
                service = null
                latch.countDown()
            }
        }
        var bound = false
        return try {
            // The target package is fixed; only the class name varies, coming from the
            // availability check.
            val intent = Intent().setClassName("com.amazon.ads.ema.sys", serviceName)
            bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            // A failed bind or a timeout returns null, and the finally block still unbinds
            // whenever the bind succeeded.
            if (!bound || !latch.await(timeoutMs, TimeUnit.MILLISECONDS)) return null
            service?.let(block)
        } catch (e: Exception) {
            null
        } finally {
            // Unbinding happens only after a successful bind, and any unbind failure is ignored.
            if (bound) runCatching { appContext.unbindService(connection) }
        }
    }

    private fun unavailable(error: String = "Amazon Remote Management service is not available") =
        CallResult(false, error = error)

    /**
     * A thrown error becomes text that uses its message or its class name, for example "Amazon
     * network status failed: DeadObjectException".
     */
    private fun <T> readResponse(action: String, read: () -> T?): Pair<T?, String?> =
        runCatching(read).fold(
            onSuccess = { response ->
                if (isAmazonResponseSuccess(response)) response to null else null to amazonResponseError(action, response)
            },
            onFailure = { error -> null to "Amazon $action failed: ${error.message ?: error.javaClass.simpleName}" },
        )

    /**
     * Anything other than PNG or WEBP maps to image/jpeg, matching the fallback in
     * normalizeImageFormat.
     */
    private fun contentTypeFor(format: String): String =
        when (format.trim().uppercase(Locale.ROOT)) {
            "PNG" -> "image/png"
            "WEBP" -> "image/webp"
            else -> "image/jpeg"
        }

    private fun normalizeImageFormat(format: String): String =
        when (format.trim().uppercase(Locale.ROOT)) {
            "PNG" -> "PNG"
            "WEBP" -> "WEBP"
            else -> "JPEG"
        }

    /**
     * Unknown values such as "4k" fall back to "720p".
     */
    private fun normalizeRecordingResolution(resolution: String): String =
        when (resolution.trim().lowercase(Locale.ROOT)) {
            "native", "screen", "source" -> "native"
            "full_hd", "1080p", "1920x1080" -> "1080p"
            else -> "720p"
        }

    /**
     * Degree values are accepted as well: "180" maps to reverse_landscape, while "45" returns
     * null.
     */
    private fun normalizeRotation(rotation: String): String? =
        when (rotation.trim().lowercase(Locale.ROOT)) {
            "landscape", "0" -> "landscape"
            "portrait", "90" -> "portrait"
            "reverse_landscape", "landscape_reverse", "reverse-landscape", "180" -> "reverse_landscape"
            "reverse_portrait", "portrait_reverse", "reverse-portrait", "270" -> "reverse_portrait"
            else -> null
        }

    /**
     * Case and surrounding spaces are ignored: " wpa2-psk " becomes "WPA2_PSK", while "WPA3-SAE"
     * returns null.
     */
    private fun normalizeWifiSecurityType(securityType: String): String? =
        when (securityType.trim().uppercase(Locale.ROOT)) {
            "WPA2", "WPA2-PSK", "WPA2_PSK" -> "WPA2_PSK"
            "WPA3" -> "WPA3"
            "OPEN", "NONE", "UNSECURED" -> "OPEN"
            "WEP" -> "WEP"
            "WPA", "WPA_PSK" -> "WPA"
            else -> null
        }

    private fun waitForScreenRecord(service: IDeviceManagement, durationSeconds: Int): ScreenRecordStatus? {
        // The wait allows the clamped duration plus 8 seconds; a 5-second recording waits at most
        // 13 seconds.
        val deadline = System.currentTimeMillis() + (durationSeconds.coerceIn(1, 20) + 8) * 1000L
        var lastStatus: ScreenRecordStatus? = null
        while (System.currentTimeMillis() < deadline) {
            val status = runCatching { service.screenRecordStatus }.getOrNull()
            if (status != null) {
                // A failed status ends the wait at once and is returned, so the caller rejects it.
                if (!isAmazonResponseSuccess(status)) return status
                lastStatus = status
                val state = status.state?.lowercase(Locale.ROOT)
                // Both success and failure states end polling; the caller then accepts only the
                // states in FINISHED_RECORDING_STATES.
                if (state in listOf("completed", "failed", "finished", "complete", "error", "ready")) return status
            }
            // An interrupt here throws out of the loop, and withService turns it into null.
            Thread.sleep(750)
        }
        // On timeout this is the last non-terminal status, whose state the caller's finished check
        // rejects.
        return lastStatus
    }

    /**
     * The reader asks for chunks by offset; a throwing fetch gives a null chunk, and each
     * response's fields are copied into the contracts Chunk type.
     */
    private fun readScreenshotChunks(service: IDeviceManagement, declaredSizes: List<Long>) =
        AmazonRemoteManagementContracts.readBoundedChunks(
            label = "Amazon screenshot",
            maxBytes = AmazonRemoteManagementContracts.MAX_SCREENSHOT_BYTES,
            declaredSizes = declaredSizes,
        ) { offset ->
            runCatching { service.getScreenshotChunk(offset) }.getOrNull()?.let { chunk ->
                AmazonRemoteManagementContracts.Chunk(
                    code = chunk.code,
                    message = chunk.message,
                    data = chunk.data,
                    offset = chunk.offset,
                    totalSize = chunk.totalSize,
                    isLastChunk = chunk.isLastChunk,
                    chunkSize = chunk.chunkSize,
                )
            }
        }.bytes

    /**
     * Same chunk adapter as the screenshot reader, but with the recording byte limit and label.
     */
    private fun readScreenRecordChunks(service: IDeviceManagement, declaredSizes: List<Long>) =
        AmazonRemoteManagementContracts.readBoundedChunks(
            label = "Amazon screen recording",
            maxBytes = AmazonRemoteManagementContracts.MAX_RECORDING_BYTES,
            declaredSizes = declaredSizes,
        ) { offset ->
            runCatching { service.getScreenRecordChunk(offset) }.getOrNull()?.let { chunk ->
                AmazonRemoteManagementContracts.Chunk(
                    code = chunk.code,
                    message = chunk.message,
                    data = chunk.data,
                    offset = chunk.offset,
                    totalSize = chunk.totalSize,
                    isLastChunk = chunk.isLastChunk,
                    chunkSize = chunk.chunkSize,
                )
            }
        }.bytes

    /**
     * Extra details are added only on success; the flattened response is always included, whatever
     * the outcome.
     */
    internal fun amazonCallResult(
        action: String,
        response: Any?,
        extraDetails: Map<String, Any?> = emptyMap(),
    ): CallResult {
        val success = isAmazonResponseSuccess(response)
        return CallResult(
            success = success,
            details = mapOf(
                "amazonRemoteManagement" to true,
                "response" to modelToMap(response),
            ) + if (success) extraDetails else emptyMap(),
            error = if (success) null else amazonResponseError(action, response),
        )
    }

    private fun isAmazonResponseSuccess(response: Any?): Boolean =
        AmazonRemoteManagementContracts.isSuccessfulCode(responseCode(response))

    private fun amazonResponseError(action: String, response: Any?): String =
        AmazonRemoteManagementContracts.failureMessage(action, responseCode(response), responseMessage(response))

    /**
     * The code may be a number or a numeric string: "200" becomes 200, while "OK" or a missing
     * field becomes null.
     */
    private fun responseCode(response: Any?): Int? = when (val code = responseField(response, "code")) {
        is Number -> code.toInt()
        is String -> code.toIntOrNull()
        else -> null
    }

    private fun responseMessage(response: Any?): String? = responseField(response, "message") as? String

    /**
     * Looks only at public non-static fields, including inherited ones; getter methods are not
     * consulted.
     */
    private fun responseField(response: Any?, fieldName: String): Any? {
        if (response == null) return null
        return response.javaClass.fields.firstOrNull { !Modifier.isStatic(it.modifiers) && it.name == fieldName }?.let {
            runCatching { it.get(response) }.getOrNull()
        }
    }

    /**
     * ByteArray values are reduced to a byte count, so binary data never appears in the details.
     * Other objects are flattened through their public non-static fields, and a field that cannot
     * be read maps to null.
     */
    private fun modelToMap(value: Any?): Any? {
        if (value == null) return null
        return when (value) {
            is String, is Number, is Boolean -> value
            is ByteArray -> mapOf("byteCount" to value.size)
            is IntArray -> value.toList()
            is LongArray -> value.toList()
            is FloatArray -> value.toList()
            is DoubleArray -> value.toList()
            is BooleanArray -> value.toList()
            is Array<*> -> value.map(::modelToMap)
            is Iterable<*> -> value.map(::modelToMap)
            is Map<*, *> -> value.entries.associate { (key, nested) -> key.toString() to modelToMap(nested) }
            else -> value.javaClass.fields
                .filterNot { Modifier.isStatic(it.modifiers) }
                .associate { field -> field.name to runCatching { modelToMap(field.get(value)) }.getOrNull() }
        }
    }

    /**
     * The finished states are a subset of the terminal states in waitForScreenRecord; "failed" and
     * "error" end the wait but are rejected.
     */
    private companion object {
        val FINISHED_RECORDING_STATES = setOf(
            "complete",
            "completed",
            "ready",
            "finished",
        )
    }
}
