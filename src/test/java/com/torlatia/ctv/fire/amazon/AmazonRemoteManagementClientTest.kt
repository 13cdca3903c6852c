/*
 * Drives AmazonRemoteManagementClient against DeviceManagementStandIn installed into the
 * Robolectric application. After each call, the tests check the returned success, error and
 * details, and then read the device object's fields to confirm what the client actually changed.
 * Every call that needs the bound service goes through offMain, and install must run before it for
 * the service to exist at all. The last two tests skip install, or strip features and API version
 * from the device, to cover the refusal paths. Nested detail maps are read with the at helper.
 */
package com.torlatia.ctv.fire.amazon

import android.os.Looper
import com.amazon.ads.ema.api.model.WifiNetwork
import com.amazon.ads.ema.sys.DeviceManagementService
import com.amazon.ads.ema.sys.DeviceManagementStandIn
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.FutureTask
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each client job against the EMA stand-in, bound the way Fire OS binds it. The client waits for
 * the connection on its own thread, so calls run off the main thread while the main looper turns.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AmazonRemoteManagementClientTest {
    /**
     * One application instance is shared by the client and by install, so the device is installed
     * into the same context the client binds through.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test-class instance per test, so every test starts with a fresh client.
     */
    private val client = AmazonRemoteManagementClient(app)

    /**
     * Wraps the call in a FutureTask on a new thread, then keeps idling the main looper until the
     * task finishes. Without the idle loop, work posted to the main looper would never run while
     * the test thread waits. The 2 ms sleep keeps the loop from spinning flat out.
     */
    private fun <T> offMain(call: () -> T): T {
        val task = FutureTask(call)
        Thread(task).start()
        while (!task.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // Returns the call's result; if the call threw, get rethrows it wrapped in
        // ExecutionException, so the test fails there.
        return task.get()
    }

    /**
     * Returns the device object so a test can set fields before a call and read them back after
     * it.
     */
    private fun install(): DeviceManagementService = DeviceManagementStandIn.install(app)

    /**
     * Casts each node to a map and looks up the next key. For example, at("deviceInfo", "data",
     * "dsn") reads details["deviceInfo"]["data"]["dsn"]. A missing last key gives null, but a
     * missing middle key makes the next cast fail. With no keys it returns the receiver unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Any?.at(vararg keys: String): Any? = keys.fold(this) { node, key -> (node as Map<String, Any?>)[key] }

    @Test
    fun deviceStatusReportsTheDevicesInfoResourcesAndHdmiState() {
        // DSN and volume are set before the call, so the status must echo exactly these values.
        val device = install().apply { dsn = "G070XYZ"; volume = 30 }
        val status = offMain { client.getDeviceStatus() }
        assertTrue(status.error, status.success)
        assertEquals("1.3", status.details["apiVersion"])
        assertEquals("G070XYZ", status.details.at("deviceInfo", "data", "dsn"))
        assertEquals(30, status.details.at("hdmiStatus", "data", "audio", "volume"))
        // A null hdmiStatusError means the HDMI section was read without an error.
        assertNull(status.details["hdmiStatusError"])
        // The cast requires totalMB to arrive as a Long; any other numeric type fails the test
        // rather than the comparison.
        assertTrue((status.details.at("systemResources", "data", "memory", "totalMB") as Long) > 0)
        // The availability snapshot reads the same DSN from the device, and it also runs off the
        // main thread.
        assertEquals(device.dsn, offMain { RemoteManagementAvailability.snapshot(app) }.amazonDsn)
    }

    @Test
    fun displayPowerToggleWakeAndHdmiRefreshChangeTheDisplay() {
        val device = install()
        // Display goes off, then toggle flips it back on, so both calls must reach the device in
        // order.
        assertTrue(offMain { client.setDisplayPower(false) }.success)
        assertFalse(device.displayOn)
        assertTrue(offMain { client.toggleDisplayPower() }.success)
        assertTrue(device.displayOn)
        // The display is switched off again so that wakeScreen has something to wake.
        offMain { client.setDisplayPower(false) }
        assertEquals("wake_screen", offMain { client.wakeScreen() }.details["power"])
        assertTrue(device.displayOn)
        // After the wake, the HDMI refresh must report the power state as on.
        val hdmi = offMain { client.refreshHdmiCecStatus() }
        assertTrue(hdmi.error, hdmi.success)
        assertEquals("on", hdmi.details.at("hdmiStatus", "data", "power", "state"))
    }

    @Test
    fun volumeIsClampedStepsAndMuteToggles() {
        val device = install()
        // 150 is out of range and is clamped to 100, both on the device and in the echoed details.
        val set = offMain { client.setVolumeLevel(150) }
        assertTrue(set.error, set.success)
        assertEquals(100, device.volume)
        assertEquals(100, set.details["volume"])
        // A step down from 100 lands on 95, so each step is 5.
        offMain { client.adjustVolume(false) }
        assertEquals(95, device.volume)
        // Mute starts off on a fresh device, so one toggle leaves it muted.
        assertTrue(offMain { client.toggleMute() }.success)
        assertTrue(device.muted)
    }

    @Test
    fun rotationIsNormalisedSetThenReadBack() {
        val device = install()
        // "180" is normalised to "reverse_landscape" before reaching the device, and reading it
        // back returns that name.
        assertTrue(offMain { client.setScreenRotation("180") }.success)
        assertEquals("reverse_landscape", device.rotation)
        assertEquals("reverse_landscape", offMain { client.getScreenRotation() }.details.at("rotation", "data", "rotation"))
        // Called on the test thread without offMain; an unrecognised rotation still comes back as
        // a failure.
        assertFalse(client.setScreenRotation("sideways").success)
    }

    @Test
    fun timezoneIsSetOnlyFromTheDeviceListAndReadBack() {
        val device = install()
        // The list carries the device's current id and a list of maps, each with an id; Asia/Tokyo
        // must be among them.
        val list = offMain { client.getTimezoneList() }
        assertEquals(device.timezoneId, list.details["currentTimezoneId"])
        assertTrue((list.details["timezones"] as List<*>).any { it.at("id") == "Asia/Tokyo" })
        val set = offMain { client.setTimezone("Asia/Tokyo") }
        assertTrue(set.error, set.success)
        assertEquals("Asia/Tokyo", set.details["currentTimezoneId"])
        // An id absent from the device's list is refused, and the earlier Asia/Tokyo setting stays
        // in place.
        assertFalse(offMain { client.setTimezone("Mars/Olympus") }.success)
        assertEquals("Asia/Tokyo", device.timezoneId)
    }

    @Test
    fun wifiScanListsVisibleNetworksAndConfigureChecksThenHandsOver() {
        val device = install()
        // Exactly one network is made visible, so single() below throws if the scan returns any
        // other count.
        device.visibleNetworks += WifiNetwork().apply { ssid = "Shop"; bssid = "02:00:00:00:00:01"; securityType = "WPA2_PSK"; signalDbm = -48 }
        val scan = offMain { client.getVisibleNetworks() }
        assertEquals(-48, (scan.details["networks"] as List<*>).single().at("signalDbm"))
        // Lower-case "wpa2-psk" must arrive on the device as WPA2_PSK, with the priority passed
        // through unchanged.
        val configured = offMain { client.configureWifi("Shop", "s3cret-pass", "wpa2-psk", priority = 5) }
        assertTrue(configured.error, configured.success)
        assertEquals("WPA2_PSK", device.wifi?.securityType)
        assertEquals(5, device.wifi?.priority)
        // The device status's network section reflects the newly configured SSID.
        assertEquals("Shop", offMain { client.getDeviceStatus() }.details.at("networkStatus", "data", "wifi", "ssid"))
        // These checks run directly on the test thread. An empty password with WPA2 is invalid, 33
        // bytes exceed the 32-byte SSID limit, and WPA9 is unknown.
        assertEquals("Invalid Wi-Fi configuration", client.configureWifi("Cafe", "", "WPA2").error)
        assertEquals("Wi-Fi SSID must contain 1-32 UTF-8 bytes", client.configureWifi("x".repeat(33), "p", "WPA2").error)
        assertEquals("Unsupported Wi-Fi security type", client.configureWifi("Cafe", "p", "WPA9").error)
        // None of the refused configurations replaced the earlier network.
        assertEquals("Shop", device.wifi?.ssid)
    }

    @Test
    fun screenshotsComeDirectChunkedAndScaled() {
        val device = install()
        // By default a PNG arrives in one piece at 1920 pixels wide, with chunked set to false.
        val direct = offMain { client.captureScreenshotBytes("png") }!!
        assertEquals("image/png", direct.contentType)
        assertEquals(1920, ImageIO.read(ByteArrayInputStream(direct.bytes)).width)
        assertEquals(false, direct.details["chunked"])

        // A direct limit of 0 forces the chunked path in 1024-byte pieces. The reassembled bytes
        // must then match fileSizeBytes and still decode to a full 1080-pixel-high image.
        device.directImageLimit = 0
        device.chunkSize = 1024
        val chunked = offMain { client.captureScreenshotBytes() }!!
        assertEquals(true, chunked.details["chunked"])
        assertEquals(chunked.details["fileSizeBytes"], chunked.bytes.size.toLong())
        assertEquals(1080, ImageIO.read(ByteArrayInputStream(chunked.bytes)).height)

        // 1920×1080 scaled to a 640 maximum width keeps the aspect ratio: 1080 × 640 / 1920 = 360.
        // The scaled output is JPEG.
        val scaled = offMain { client.captureScaledScreenshotBytes(maxWidth = 640) }!!
        val image = ImageIO.read(ByteArrayInputStream(scaled.bytes))
        assertEquals(640 to 360, image.width to image.height)
        assertEquals("image/jpeg", scaled.contentType)
    }

    @Test
    fun recordingWaitsForTheDeviceThenDownloadsAndClears() {
        val device = install().apply { chunkSize = 4096 }
        // Bytes 4 to 8 must read "ftyp", the box type an MP4 file carries at that offset. The
        // device ends back in idle, showing the recording was cleared after download.
        val recording = offMain { client.captureScreenRecordingBytes(durationSeconds = 1) }!!
        assertEquals("ftyp", String(recording.bytes, 4, 4))
        assertEquals(recording.bytes.size.toLong(), recording.details["fileSizeBytes"])
        assertEquals("idle", device.recordState)
    }

    @Test
    fun cacheClearEmptiesTheAppCache() {
        install()
        // A 2048-byte file in the app cache must be gone afterwards, and the response counts one
        // app processed.
        val cached = File(app.cacheDir, "page.bin").apply { writeBytes(ByteArray(2048)) }
        val result = offMain { client.clearApplicationCaches() }
        assertTrue(result.error, result.success)
        assertFalse(cached.exists())
        assertEquals(1, result.details.at("response", "data", "appsProcessed"))
    }

    @Test
    fun rebootResetRestartAndUpdateChecksReachTheDevice() {
        // An available OS version is set so that the update check has something to report.
        val device = install().apply { availableOsVersion = "Fire OS 8.2" }
        // A requested 900-second delay is capped at 300, and that capped value is what the device
        // records.
        assertEquals(300, offMain { client.rebootDevice(900) }.details["delaySeconds"])
        assertEquals(listOf(300), device.reboots)
        // The wipe flag passed to factoryResetDevice reaches the device as true.
        assertTrue(offMain { client.factoryResetDevice(true) }.success)
        assertEquals(listOf(true), device.factoryResets)
        assertTrue(offMain { client.restartCmsApp() }.success)
        assertEquals(1, device.cmsRestarts)
        // After the OS check, status reads available. The CMS check then targets "cms" and leaves
        // the device at up_to_date.
        assertTrue(offMain { client.checkOsUpdate(false) }.success)
        assertEquals("available", offMain { client.getUpdateStatus() }.details.at("updateStatus", "state"))
        assertEquals("cms", offMain { client.checkCmsUpdate(true) }.details["target"])
        assertEquals("up_to_date", device.updateState)
    }

    @Test
    fun featuresTheDeviceLacksAreRefusedWithoutTouchingIt() {
        val device = install()
        // With HDMI_CEC and SCREENSHOT removed, the client refuses before acting: the display
        // stays on, and the screenshot call returns null instead of a result.
        device.supportedFeatures -= setOf("HDMI_CEC", "SCREENSHOT")
        val power = offMain { client.setDisplayPower(false) }
        assertEquals("Amazon feature HDMI_CEC is not supported on this device", power.error)
        assertTrue(device.displayOn)
        assertNull(offMain { client.captureScreenshotBytes() })
        // API 1.1 is below the 1.2 that the Wi-Fi scan requires, so the scan is refused even
        // though the feature is present.
        device.apiVersion = "1.1"
        assertEquals("Amazon API 1.2 or later with WIFI_SCAN is required", offMain { client.getVisibleNetworks() }.error)
    }

    @Test
    fun withoutTheServiceEveryJobReportsItUnavailable() {
        // No install here, so jobs report the service unavailable and the recording returns null.
        // The snapshot, called on the test thread, shows no service and no API version.
        assertEquals("Amazon Remote Management service is not available", offMain { client.getDeviceStatus() }.error)
        assertNull(offMain { client.captureScreenRecordingBytes() })
        val snapshot = RemoteManagementAvailability.snapshot(app)
        assertFalse(snapshot.serviceAvailable)
        assertNull(snapshot.apiVersion)
    }

    @Test
    fun snapshotReportsTheBoundServiceVersionFeaturesAndDsn() {
        val device = install()
        // Removing one feature must make the snapshot's feature set exactly FEATURE_NAMES minus
        // that name.
        device.supportedFeatures -= "WIFI_CONFIG"
        val snapshot = offMain { RemoteManagementAvailability.snapshot(app) }
        assertTrue(snapshot.serviceAvailable && snapshot.permissionGranted && snapshot.permissionDeclared)
        assertEquals("com.amazon.ads.ema.sys.DeviceManagementService", snapshot.serviceClass)
        assertEquals("1.3", snapshot.apiVersion)
        assertEquals(RemoteManagementAvailability.FEATURE_NAMES - "WIFI_CONFIG", snapshot.supportedFeatures)
        // deviceData in the map form holds only the DSN.
        assertEquals(mapOf("dsn" to device.dsn), snapshot.toMap()["deviceData"])
    }
}
