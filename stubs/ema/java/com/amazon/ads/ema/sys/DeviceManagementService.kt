/*
 * Stand-in, not Amazon's code: a plain replacement for the Fire OS device-management service
 * (EMA, com.amazon.ads.ema.sys.DeviceManagementService) that the app binds on a Fire TV. It answers
 * IDeviceManagement from an in-memory device so the app's EMA paths run under Robolectric.
 */
package com.amazon.ads.ema.sys

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import com.amazon.ads.ema.api.IDeviceManagement
import com.amazon.ads.ema.api.model.ApiResponse
import com.amazon.ads.ema.api.model.AudioStatus
import com.amazon.ads.ema.api.model.CacheClearData
import com.amazon.ads.ema.api.model.CacheClearOptions
import com.amazon.ads.ema.api.model.CacheClearResult
import com.amazon.ads.ema.api.model.DeviceData
import com.amazon.ads.ema.api.model.DeviceInfo
import com.amazon.ads.ema.api.model.DisplayInfo
import com.amazon.ads.ema.api.model.EthernetInfo
import com.amazon.ads.ema.api.model.HdmiData
import com.amazon.ads.ema.api.model.HdmiStatus
import com.amazon.ads.ema.api.model.MemoryInfo
import com.amazon.ads.ema.api.model.NetworkData
import com.amazon.ads.ema.api.model.NetworkStatus
import com.amazon.ads.ema.api.model.PowerStatus
import com.amazon.ads.ema.api.model.ResourceData
import com.amazon.ads.ema.api.model.ScreenRecordChunk
import com.amazon.ads.ema.api.model.ScreenRecordConfig
import com.amazon.ads.ema.api.model.ScreenRecordStatus
import com.amazon.ads.ema.api.model.ScreenshotChunk
import com.amazon.ads.ema.api.model.ScreenshotData
import com.amazon.ads.ema.api.model.ScreenshotResult
import com.amazon.ads.ema.api.model.StorageInfo
import com.amazon.ads.ema.api.model.SystemResources
import com.amazon.ads.ema.api.model.TimezoneInfo
import com.amazon.ads.ema.api.model.TimezoneListResult
import com.amazon.ads.ema.api.model.UpdateStatus
import com.amazon.ads.ema.api.model.WifiConfig
import com.amazon.ads.ema.api.model.WifiInfo
import com.amazon.ads.ema.api.model.WifiNetwork
import com.amazon.ads.ema.api.model.WifiScanResult
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The device's state is public so a test or the start can shape it: drop a feature from
 * [supportedFeatures] or lower [apiVersion] to reach the app's unsupported paths, add networks to
 * [visibleNetworks], or read back what the app asked for ([reboots], [factoryResets], ...).
 */
class DeviceManagementService : Service() {
    var apiVersion: String? = "1.3"
    val supportedFeatures = mutableSetOf(
        "HDMI_CEC", "SCREENSHOT", "CACHE_CLEAR", "OTA_UPDATE", "SCREEN_ROTATION",
        "SCREEN_RECORD", "WIFI_CONFIG", "WIFI_SCAN", "TIMEZONE", "TIMEZONE_CONFIG",
    )
    var dsn = "STANDIN0000000001"
    var osVersion = "Fire OS 8.1.0.0"
    var availableOsVersion: String? = null
    /** The CMS (kiosk app) version on offer; an update when it is not the installed one. */
    var availableCmsVersion: String? = null
    var displayWidthPx = 1920
    var displayHeightPx = 1080
    var displayOn = true
    var volume = 50
    var muted = false
    var rotation = "landscape"
    var timezoneId: String = TimeZone.getDefault().id
    val visibleNetworks = mutableListOf<WifiNetwork>()
    var wifi: WifiConfig? = null

    /** Images larger than this are handed out in chunks of [chunkSize] bytes. */
    var directImageLimit = 512 * 1024
    var chunkSize = 64 * 1024
    val reboots = mutableListOf<Int>()
    val factoryResets = mutableListOf<Boolean>()
    var cmsRestarts = 0
    var updateState = "idle"
    var lastUpdateCheckMs = 0L
    var recordState = "idle"

    private var screenshot: ByteArray? = null
    private var recording: ByteArray? = null
    private var recordConfig = ScreenRecordConfig()
    private var recordEndsAtMs = 0L

    override fun onBind(intent: Intent?): IBinder = binder

    private val binder = object : IDeviceManagement.Stub() {
        override fun getApiVersion(): String? = this@DeviceManagementService.apiVersion

        override fun isFeatureSupported(featureName: String?): Boolean = featureName in supportedFeatures

        override fun getDeviceInfo() = reply(DeviceInfo()).apply {
            data = DeviceData().also {
                it.dsn = dsn
                it.emaVersion = this@DeviceManagementService.apiVersion
                it.versionName = osVersion
                it.kioskApp = packageName
                it.timezone = timezoneId
                it.elapsedMs = SystemClock.elapsedRealtime()
                it.model = Build.MODEL
            }
        }

        override fun getSystemResources() = reply(SystemResources()).apply {
            val runtime = Runtime.getRuntime()
            val disk = filesDir
            data = ResourceData().also {
                it.memory = MemoryInfo().apply {
                    totalMB = runtime.maxMemory() / MB
                    availableMB = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / MB
                }
                it.storage = StorageInfo().apply { totalMB = disk.totalSpace / MB; availableMB = disk.usableSpace / MB }
                it.elapsedMs = SystemClock.elapsedRealtime()
            }
        }

        override fun getNetworkStatus() = reply(NetworkStatus()).apply {
            data = NetworkData().also {
                it.wifi = WifiInfo().apply { connected = wifi != null; ssid = wifi?.ssid }
                it.ethernet = EthernetInfo()
            }
        }

        override fun getHdmiStatus() = reply(HdmiStatus()).apply {
            val now = System.currentTimeMillis()
            data = HdmiData().also {
                it.connected = true
                it.cecEnabled = "HDMI_CEC" in supportedFeatures
                it.activeSource = displayOn
                it.display = DisplayInfo().apply { widthPx = displayWidthPx; heightPx = displayHeightPx }
                it.power = PowerStatus().apply {
                    displayOn = this@DeviceManagementService.displayOn
                    state = if (displayOn) "on" else "standby"
                    canControl = it.cecEnabled
                    lastUpdatedMs = now
                }
                it.audio = AudioStatus().apply {
                    volume = this@DeviceManagementService.volume
                    muted = this@DeviceManagementService.muted
                    canControl = it.cecEnabled
                    lastUpdatedMs = now
                }
            }
        }

        override fun refreshHdmiStatus() = response("HDMI status refreshed", "refreshedAtMs" to System.currentTimeMillis())

        override fun rebootDevice(delaySeconds: Int): ApiResponse {
            reboots += delaySeconds
            return response("Reboot scheduled", "delaySeconds" to delaySeconds)
        }

        override fun factoryResetDevice(wipeSdCard: Boolean): ApiResponse {
            factoryResets += wipeSdCard
            return response("Factory reset scheduled", "wipeSdCard" to wipeSdCard)
        }

        override fun wakeScreen() = setDisplayPower(true)

        override fun toggleDisplayPower() = setDisplayPower(!displayOn)

        override fun setDisplayPower(powerOn: Boolean): ApiResponse {
            displayOn = powerOn
            return response("Display power set", "displayOn" to displayOn)
        }

        override fun adjustVolume(volumeUp: Boolean) = setVolumeLevel((volume + if (volumeUp) 5 else -5).coerceIn(0, 100))

        override fun toggleMute(): ApiResponse {
            muted = !muted
            return response("Mute toggled", "muted" to muted)
        }

        override fun setVolumeLevel(percentage: Int): ApiResponse {
            if (percentage !in 0..100) return reply(ApiResponse(), 400, "Volume must be 0-100")
            volume = percentage
            return response("Volume set", "volume" to volume)
        }

        /** The image type follows the path's extension ("shot.png"), or the whole string ("PNG"). */
        override fun captureScreen(destinationPath: String?, quality: Int) =
            screenshot(destinationPath, quality, displayWidthPx, displayHeightPx)

        /** Scales the screen to fit maxWidth x maxHeight; a bound of 0 or less leaves that side free. */
        override fun captureScreenScaled(destinationPath: String?, maxWidth: Int, maxHeight: Int): ScreenshotResult {
            val scale = minOf(
                1.0,
                if (maxWidth > 0) maxWidth.toDouble() / displayWidthPx else 1.0,
                if (maxHeight > 0) maxHeight.toDouble() / displayHeightPx else 1.0,
            )
            return screenshot(destinationPath, 90, (displayWidthPx * scale).roundToInt(), (displayHeightPx * scale).roundToInt())
        }

        override fun getScreenshotChunk(offset: Long): ScreenshotChunk {
            val bytes = screenshot
            val part = slice(bytes, offset) ?: return reply(ScreenshotChunk(), 416, "No screenshot at offset $offset")
            return reply(ScreenshotChunk()).apply {
                data = part
                this.offset = offset
                chunkSize = part.size
                totalSize = bytes!!.size.toLong()
                isLastChunk = offset + part.size >= bytes.size
            }
        }

        override fun clearScreenshot(): ApiResponse {
            screenshot = null
            return response("Screenshot cleared")
        }

        override fun configureWifi(config: WifiConfig?): ApiResponse {
            val ssid = config?.ssid
            if (ssid == null || ssid.toByteArray().size !in 1..32) return reply(ApiResponse(), 400, "Invalid SSID")
            if (config.securityType !in WIFI_SECURITY) return reply(ApiResponse(), 400, "Unsupported security type")
            if (config.securityType != "OPEN" && config.password.isNullOrEmpty()) return reply(ApiResponse(), 400, "Password required")
            // Keeps the network, not the secret: the caller wipes its copy after the call.
            wifi = WifiConfig().apply {
                this.ssid = ssid
                securityType = config.securityType
                hidden = config.hidden
                priority = config.priority
                staticIp = config.staticIp
            }
            return response("Wi-Fi configuration accepted", "ssid" to ssid)
        }

        override fun getVisibleNetworks() = reply(WifiScanResult()).apply { networks = ArrayList(this@DeviceManagementService.visibleNetworks) }

        override fun clearCache(options: CacheClearOptions?): CacheClearResult {
            if (options == null) return reply(CacheClearResult(), 400, "Missing options")
            val started = System.currentTimeMillis()
            var freed = 0L
            val packages = if (options.appCache) options.packageNames.orEmpty() else emptyArray()
            packages.forEach { name ->
                runCatching { createPackageContext(name, 0).cacheDir }.getOrNull()?.listFiles()?.forEach { entry ->
                    freed += entry.walkBottomUp().filter(File::isFile).sumOf(File::length)
                    entry.deleteRecursively()
                }
            }
            return reply(CacheClearResult()).apply {
                data = CacheClearData().also {
                    it.appCacheFreedMB = freed / MB
                    it.appsProcessed = packages.size
                    it.totalFreedMB = freed / MB
                    it.durationMs = System.currentTimeMillis() - started
                }
            }
        }

        override fun getUpdateStatus() = reply(UpdateStatus()).apply {
            state = updateState
            osVersion = this@DeviceManagementService.osVersion
            lastCheckMs = lastUpdateCheckMs
        }

        override fun checkCmsUpdate(forcedCheck: Boolean) = updateCheck(
            "cms",
            availableCmsVersion?.takeIf { it != packageManager.getPackageInfo(packageName, 0).versionName },
            forcedCheck,
        )

        override fun checkOsUpdate(forcedCheck: Boolean) = updateCheck("os", availableOsVersion, forcedCheck)

        override fun restartCms(): ApiResponse {
            cmsRestarts++
            return response("CMS restart scheduled")
        }

        override fun getScreenRotation() = response("Screen rotation", "rotation" to rotation)

        override fun setScreenRotation(rotation: String?): ApiResponse {
            if (rotation !in ROTATIONS) return reply(ApiResponse(), 400, "Invalid rotation")
            this@DeviceManagementService.rotation = rotation!!
            return response("Screen rotation set", "rotation" to rotation)
        }

        override fun startScreenRecord(config: ScreenRecordConfig?): ScreenRecordStatus {
            if (config == null) return reply(ScreenRecordStatus(), 400, "Missing config")
            if (recordState == "recording") return reply(ScreenRecordStatus(), 409, "Already recording")
            recordConfig = config
            recording = null
            recordState = "recording"
            recordEndsAtMs = System.currentTimeMillis() + config.durationSeconds * 1000L
            return recordStatus()
        }

        override fun getScreenRecordStatus(): ScreenRecordStatus {
            if (recordState == "recording" && System.currentTimeMillis() >= recordEndsAtMs) {
                recording = record(recordConfig)
                recordState = "completed"
            }
            return recordStatus()
        }

        override fun getScreenRecordChunk(offset: Long): ScreenRecordChunk {
            val bytes = recording
            val part = slice(bytes, offset) ?: return reply(ScreenRecordChunk(), 416, "No recording at offset $offset")
            return reply(ScreenRecordChunk()).apply {
                data = part
                this.offset = offset
                chunkSize = part.size
                totalSize = bytes!!.size.toLong()
                isLastChunk = offset + part.size >= bytes.size
            }
        }

        override fun clearScreenRecord(): ApiResponse {
            recording = null
            recordState = "idle"
            return response("Recording cleared")
        }

        override fun getTimezoneList() = reply(TimezoneListResult()).apply {
            currentTimezoneId = timezoneId
            timezones = TimeZone.getAvailableIDs().map { id ->
                val zone = TimeZone.getTimeZone(id)
                val minutes = zone.rawOffset / 60_000
                TimezoneInfo().apply {
                    this.id = id
                    displayName = zone.getDisplayName(Locale.US)
                    gmtOffset = String.format(Locale.US, "GMT%s%02d:%02d", if (minutes < 0) "-" else "+", abs(minutes) / 60, abs(minutes) % 60)
                }
            }
        }

        override fun setTimezone(timezoneId: String?): ApiResponse {
            if (timezoneId !in TimeZone.getAvailableIDs()) return reply(ApiResponse(), 400, "Unknown timezone")
            this@DeviceManagementService.timezoneId = timezoneId!!
            return response("Timezone set", "timezoneId" to timezoneId)
        }
    }

    private fun updateCheck(target: String, available: String?, forced: Boolean): ApiResponse {
        lastUpdateCheckMs = System.currentTimeMillis()
        updateState = when {
            available == null -> "up_to_date"
            forced -> "installing"
            else -> "available"
        }
        return response("Update check done", "target" to target, "state" to updateState, "forced" to forced)
    }

    private fun recordStatus() = reply(ScreenRecordStatus()).apply {
        state = recordState
        fileSizeBytes = recording?.size?.toLong() ?: 0L
    }

    private fun screenshot(destinationPath: String?, quality: Int, width: Int, height: Int): ScreenshotResult {
        val format = if (destinationPath.orEmpty().substringAfterLast('.').uppercase(Locale.ROOT) == "PNG") "PNG" else "JPEG"
        val bytes = encode(frame(width, height), format, quality)
        screenshot = bytes
        val direct = bytes.size <= directImageLimit
        return reply(ScreenshotResult()).apply {
            data = ScreenshotData().also {
                it.imageData = if (direct) bytes else null
                it.format = format
                it.widthPx = width
                it.heightPx = height
                it.fileSizeBytes = bytes.size.toLong()
                it.chunked = !direct
                it.totalSize = bytes.size.toLong()
            }
        }
    }

    /** What the panel shows: a gradient while the display is on, black in standby. */
    private fun frame(width: Int, height: Int) = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
        if (displayOn) {
            createGraphics().run {
                paint = GradientPaint(0f, 0f, java.awt.Color(0x1E, 0x3A, 0x8A), width.toFloat(), height.toFloat(), java.awt.Color.WHITE)
                fillRect(0, 0, width, height)
                dispose()
            }
        }
    }

    private fun encode(image: BufferedImage, format: String, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName(format).next()
        val param = writer.defaultWriteParam
        if (format == "JPEG") {
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionQuality = quality.coerceIn(1, 100) / 100f
        }
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            writer.write(null, IIOImage(image, null, null), param)
        }
        writer.dispose()
        return out.toByteArray()
    }

    /** An MP4 (ISO BMFF) file whose media data holds one JPEG frame per recorded second. */
    private fun record(config: ScreenRecordConfig): ByteArray {
        val (width, height) = when (config.resolution) {
            "1080p" -> 1920 to 1080
            "native" -> displayWidthPx to displayHeightPx
            else -> 1280 to 720
        }
        val frames = List(config.durationSeconds.coerceAtLeast(1)) { encode(frame(width, height), "JPEG", 80) }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).run {
            writeInt(20); writeBytes("ftyp"); writeBytes("isom"); writeInt(0x200); writeBytes("isom")
            writeInt(8 + frames.sumOf { it.size }); writeBytes("mdat")
            frames.forEach { write(it) }
        }
        return out.toByteArray()
    }

    private fun slice(bytes: ByteArray?, offset: Long): ByteArray? =
        if (bytes == null || offset < 0 || offset >= bytes.size) null
        else bytes.copyOfRange(offset.toInt(), minOf(bytes.size.toLong(), offset + chunkSize).toInt())

    private fun response(message: String, vararg data: Pair<String, Any>) =
        reply(ApiResponse(), 200, message).apply { this.data.putAll(data) }

    /** Fills the code, message and timestamp every response model starts with. */
    private fun <T : Any> reply(model: T, code: Int = 200, message: String = "OK"): T = model.apply {
        javaClass.getField("code").setInt(this, code)
        javaClass.getField("message").set(this, message)
        javaClass.getField("timestamp").set(this, Instant.now().toString())
    }

    private companion object {
        const val MB = 1024L * 1024L
        val WIFI_SECURITY = setOf("OPEN", "WEP", "WPA", "WPA2_PSK", "WPA3")
        val ROTATIONS = setOf("landscape", "portrait", "reverse_landscape", "reverse_portrait")
    }
}
