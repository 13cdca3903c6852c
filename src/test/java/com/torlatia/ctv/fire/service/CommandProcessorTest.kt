/*
 * Builds CommandProcessor with a real PowerController, an ApiClient from AgentConfig.coreConfig
 * that has no token or screen id, a random fingerprint and CurrentActivityProvider. Tests then
 * send command names with JSON payloads through handle and check the CommandResult. They also
 * inspect side effects: the DeviceManagementStandIn device, local broadcasts, started activities
 * and files served by ControlPlaneStandIn. Installing the device exercises the Amazon path, while
 * removing features, lowering the API version or skipping install exercises the local fallback or
 * the failure.
 */
package com.torlatia.ctv.fire.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.amazon.ads.ema.sys.DeviceManagementStandIn
import com.torlatia.ctv.core.ControlPlaneStandIn
import com.torlatia.ctv.core.net.ApiClient
import com.torlatia.ctv.fire.AgentConfig
import com.torlatia.ctv.fire.MainActivity
import com.torlatia.ctv.fire.amazon.WifiCredentialStore
import com.torlatia.ctv.fire.device.PowerController
import com.torlatia.ctv.host.AndroidKeyStoreStandIn
import com.torlatia.ctv.fire.receiver.DeviceAdminReceiver
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.util.concurrent.FutureTask
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * CommandProcessor.handle built as DeviceAgentService builds it: its confirmation and payload
 * checks, the Amazon path (the EMA stand-in) against the local fallback, and uploads and the APK
 * manifest through the control-plane stand-in. Commands run off the main thread while the main
 * looper turns, since the EMA connection arrives there.
 */
@RunWith(RobolectricTestRunner::class)
class CommandProcessorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An object shared across every test, used both to serve uploads and manifests and to poll for
     * a value.
     */
    private val standIn = ControlPlaneStandIn
    private lateinit var processor: CommandProcessor

    @Before
    fun setUp() {
        // Evaluated for effect only; the value is discarded before the processor is built.
        standIn.url
        // A new processor is built per test, and a random fingerprint keeps runs from sharing one.
        processor = CommandProcessor(
            context = app,
            powerController = PowerController(app),
            apiClient = ApiClient(AgentConfig.coreConfig, tokenProvider = { null }, screenIdProvider = { null }),
            fingerprint = "fp-${UUID.randomUUID()}",
            activityProvider = CurrentActivityProvider::invoke,
        )
    }

    /**
     * Runs the suspend handle under runBlocking on a worker thread, idling the main looper until
     * it finishes. One extra idle after completion lets anything the command posted to the main
     * looper, such as local broadcasts, land before the assertions.
     */
    private fun handle(command: String, payload: JSONObject? = null): CommandResult {
        val task = FutureTask { runBlocking { processor.handle(command, payload) } }
        Thread(task).start()
        while (!task.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return task.get()
    }

    /**
     * Reads the error entry from the result payload; it is null when the command set none.
     */
    private val CommandResult.error get() = payload["error"]

    /**
     * Returns a payload with confirm set to true and the given confirmation phrase. Because put
     * mutates in place, tests that need variants copy it through toString first.
     */
    private fun confirmed(confirmation: String) = JSONObject().put("confirm", true).put("confirmation", confirmation)

    /** Local broadcasts with [actions], in the order sent. */
    private fun broadcasts(vararg actions: String) = mutableListOf<Intent>().also { seen ->
        val filter = IntentFilter().apply { actions.forEach(::addAction) }
        // Every matching intent is appended in delivery order. The list is returned before any
        // command runs, so it only sees later broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                seen += intent
            }
        }, filter)
    }

    /**
     * Fetches an uploaded file with a fresh client, and use closes the response. A missing body
     * fails through !!.
     */
    private fun download(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    @Test
    fun confirmationsGuardResetTimezoneAndForcedUpdate() {
        // An available OS version is set so the forced update has something to install.
        val device = DeviceManagementStandIn.install(app).apply { availableOsVersion = "Fire OS 8.2" }
        val reset = confirmed("FACTORY_RESET")
        // Four cases fail: no payload, confirm set to false, the phrase in lower case, and a
        // phrase meant for another command. The device must show no reset and no update check
        // afterwards.
        assertEquals("failed", handle("device.factoryReset").status)
        assertEquals("failed", handle("device.factoryReset", JSONObject(reset.toString()).put("confirm", false)).status)
        assertEquals("failed", handle("device.factoryReset", JSONObject(reset.toString()).put("confirmation", "factory_reset")).status)
        assertEquals("failed", handle("device.update.os.force", confirmed("FACTORY_RESET")).status)
        assertEquals(emptyList<Boolean>(), device.factoryResets)
        assertEquals(0L, device.lastUpdateCheckMs)

        // Confirmed, each reaches the device; wipeExternalStorage defaults to false.
        assertEquals("amazon_remote_management", handle("device.amazon.factoryReset", reset).payload["mode"])
        // The device.amazon.factoryReset form reached the device once, with the wipe flag at its
        // false default.
        assertEquals(listOf(false), device.factoryResets)
        // Only the FORCE_OS_UPDATE phrase lets the forced update through, and the device then
        // reports installing.
        assertEquals("acked", handle("device.update.os.force", confirmed("FORCE_OS_UPDATE")).status)
        assertEquals("installing", device.updateState)

        // This payload is mutated by the put further down, so the final call carries both the
        // confirmation and the "timezone" key.
        val timezone = confirmed("SET_TIMEZONE")
        // A confirmation without an id fails as a missing payload, and an id without a
        // confirmation fails as unconfirmed.
        assertEquals("Missing timezoneId payload", handle("device.timezone.set", timezone).error)
        assertEquals("Timezone change requires confirmation", handle("device.timezone.set", JSONObject().put("timezone", "Asia/Tokyo")).error)
        assertEquals("acked", handle("device.amazon.timezone.set", timezone.put("timezone", "Asia/Tokyo")).status)
        assertEquals("Asia/Tokyo", device.timezoneId)
    }

    @Test
    fun payloadDefaultsAndPreferredKeysReachTheDevice() {
        val device = DeviceManagementStandIn.install(app)
        // The reboot delay defaults to 0 and "delay" is read when it is the only key. When both
        // keys are present, "delaySeconds" wins, giving the recorded 0, 30, 10.
        handle("device.amazon.reboot")
        handle("device.amazon.reboot", JSONObject().put("delay", 30))
        handle("device.amazon.reboot", JSONObject().put("delaySeconds", 10).put("delay", 99))
        assertEquals(listOf(0, 30, 10), device.reboots)

        // device.update.os with force true is acked and leaves the device at up_to_date, not
        // installing as the confirmed force command did.
        assertEquals("acked", handle("device.update.os", JSONObject().put("force", true)).status)
        assertEquals("up_to_date", device.updateState)
        // display.rotation.set accepts an "orientation" key, while device.rotation.set with an
        // empty payload fails.
        handle("display.rotation.set", JSONObject().put("orientation", "portrait"))
        assertEquals("portrait", device.rotation)
        assertEquals("Missing rotation payload", handle("device.rotation.set", JSONObject()).error)
    }

    @Test
    fun amazonPathWinsAndAMissingFeatureFallsBackToTheLocalPath() {
        val device = DeviceManagementStandIn.install(app)
        // The listener is registered before any command so that no fallback broadcast is missed.
        val sent = broadcasts("com.torlatia.ctv.fire.BLACKOUT_OVERLAY", "com.torlatia.ctv.fire.CLEAR_CACHE")
        // With every feature present, power, volume and cache commands all go through Amazon, and
        // no local broadcast is sent.
        val amazon = handle("power.off")
        assertEquals(listOf("cec", "amazon_remote_management"), listOf(amazon.payload["mode"], amazon.payload["controlSource"]))
        assertFalse(device.displayOn)
        assertEquals(40, handle("volume.set", JSONObject().put("level", 40)).payload["volume"])
        assertEquals(40, device.volume)
        assertEquals("amazon_remote_management", handle("device.clearCache").payload["mode"])
        assertTrue(sent.isEmpty())

        // With HDMI_CEC and CACHE_CLEAR gone, power.on falls back to a soft blackout and leaves
        // the device display untouched, so it stays off.
        device.supportedFeatures -= setOf("HDMI_CEC", "CACHE_CLEAR")
        assertEquals(mapOf("power" to "on", "mode" to "soft_blackout"), handle("power.on").payload)
        assertFalse(device.displayOn)
        // The volume command still goes to Amazon here, so an empty payload fails validation
        // rather than falling back.
        assertEquals("Invalid volume payload", handle("volume.set", JSONObject()).error)
        // The cache clear falls back to the local WebView broadcast, and the payload carries the
        // Amazon refusal as amazonError.
        val cache = handle("device.clearCache")
        assertEquals("local_webview", cache.payload["mode"])
        assertEquals("Amazon cache clear is not supported on this device", cache.payload["amazonError"])
        assertEquals(listOf("com.torlatia.ctv.fire.BLACKOUT_OVERLAY", "com.torlatia.ctv.fire.CLEAR_CACHE"), sent.map { it.action })
        // Because the default passed is true, reading false proves the extra was sent as false.
        assertFalse(sent[0].getBooleanExtra("enabled", true))
    }

    @Test
    fun restartIsScheduledOnAmazonApiOnePointOneElseTheAppRelaunches() {
        // On API 1.0 the CMS restart is unavailable, so device.restart relaunches MainActivity
        // locally instead.
        val device = DeviceManagementStandIn.install(app).apply { apiVersion = "1.0" }
        assertEquals("Amazon CMS restart is not available", handle("device.amazon.restartCms").error)
        val local = handle("device.restart")
        assertEquals("local_process", local.payload["mode"])
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
        // Advancing the main-looper clock by 500 ms runs the delayed step that kills the process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))

        // 1.10 meets the threshold that 1.0 did not, so the restart is scheduled rather than done
        // at once and nothing has reached the device yet.
        device.apiVersion = "1.10"
        assertEquals(true, handle("device.restart").payload["scheduled"])
        assertEquals(0, device.cmsRestarts)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        // The block idles the main looper and yields a non-null value only once cmsRestarts
        // reaches 1, so the test waits until the restart lands on the device.
        standIn.awaitValue {
            shadowOf(Looper.getMainLooper()).idle()
            device.cmsRestarts.takeIf { it == 1 }
        }
    }

    @Test
    fun withoutTheServiceAmazonOnlyCommandsFailAndDeviceRebootNeedsOwnerMode() {
        // No install: Amazon-only commands fail, while power.toggle falls back to a soft blackout.
        assertEquals("Amazon Remote Management service is not available", handle("device.info").error)
        assertEquals("Amazon Remote Management service is not available", handle("device.amazon.reboot").error)
        assertEquals("soft_blackout", handle("power.toggle").payload["mode"])
        // device.reboot refuses until the shadow policy manager names the admin receiver as device
        // owner, after which it reports the reboot action.
        assertEquals("Device reboot requires Device Owner mode", handle("device.reboot").error)
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, DeviceAdminReceiver::class.java))
        assertEquals(mapOf("action" to "reboot"), handle("device.reboot").payload)
    }

    /** Robolectric has no AndroidKeyStore, so no envelope opens here; the checks before the device are what runs. */
    @Test
    fun wifiConfigureNeedsConfirmationAndAnOpenableEnvelope() {
        val device = DeviceManagementStandIn.install(app)
        // confirm without the CONFIGURE_WIFI phrase is refused before any envelope is examined.
        assertEquals("Wi-Fi configuration requires confirmation", handle("device.wifi.configure", JSONObject().put("confirm", true)).error)
        val undecryptable = "Wi-Fi credentials expired or could not be decrypted; refresh capabilities and retry"
        // A confirmed request with no envelope, and one whose keyId and fields are unusable, both
        // give the same expired-or-undecryptable error. The device Wi-Fi stays null.
        assertEquals(undecryptable, handle("device.amazon.wifi.configure", confirmed("CONFIGURE_WIFI")).error)
        val envelope = JSONObject().put("algorithm", "RSA-OAEP-SHA1-A256GCM-v1").put("keyId", "other")
            .put("wrappedKey", "AA==").put("iv", "AA==").put("ciphertext", "AA==")
        assertEquals(undecryptable, handle("device.wifi.configure", confirmed("CONFIGURE_WIFI").put("encryptedWifi", envelope)).error)
        assertEquals(null, device.wifi)
    }

    @Test
    fun wifiConfigureOpensAnEnvelopeSealedForThePublishedKeyAndConfiguresTheDevice() {
        // The key store must be installed first so publicKey() returns a key instead of null.
        AndroidKeyStoreStandIn.install()
        val device = DeviceManagementStandIn.install(app)
        // The published key supplies the keyId, the algorithm name and a Base64 X.509 RSA public
        // key.
        val key = WifiCredentialStore.publicKey()!!
        val random = SecureRandom()
        // A fresh 256-bit AES key and 12-byte IV per run. expiresAt is one minute ahead, so the
        // credentials are not yet expired.
        val aesKey = ByteArray(32).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val credentials = JSONObject().put("ssid", "Lobby").put("password", "pw-123").put("securityType", "WPA2")
            .put("hidden", false).put("priority", 1).put("expiresAt", System.currentTimeMillis() + 60_000)
        // AES-GCM with a 128-bit tag. The AAD embeds the keyId, so the tag verifies only if the
        // envelope names that same key.
        val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
            updateAAD("torlatia:wifi:v1:${key["keyId"]}".toByteArray())
            doFinal(credentials.toString().toByteArray())
        }
        // The AES key is wrapped with RSA-OAEP using SHA-1 and MGF1-SHA1, as the algorithm name
        // spells out.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key["publicKey"])))
        val wrappedKey = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
            doFinal(aesKey)
        }
        // All binary parts travel as Base64 strings, alongside the algorithm and keyId copied from
        // the published key.
        val envelope = JSONObject().put("algorithm", key["algorithm"]).put("keyId", key["keyId"])
            .put("wrappedKey", Base64.getEncoder().encodeToString(wrappedKey))
            .put("iv", Base64.getEncoder().encodeToString(iv))
            .put("ciphertext", Base64.getEncoder().encodeToString(ciphertext))

        // Once the envelope opens, the decrypted SSID is configured through Amazon.
        val result = handle("device.wifi.configure", confirmed("CONFIGURE_WIFI").put("encryptedWifi", envelope))
        assertEquals("amazon_remote_management", result.payload["mode"])
        assertEquals("Lobby", device.wifi!!.ssid)
    }

    @Test
    fun screenshotsAreUploadedToTheControlPlaneByAmazonOrPixelCopy() {
        val device = DeviceManagementStandIn.install(app)
        // A default screenshot is uploaded and fetched back by its cdnUrl, at full 1920-pixel
        // width.
        val amazon = handle("device.screenshot")
        assertEquals("amazon_remote_management", amazon.payload["mode"])
        assertEquals(1920, ImageIO.read(ByteArrayInputStream(download(amazon.payload["cdnUrl"] as String))).width)

        // Scaled defaults: JPEG at width 1280; "max_width" stands in for "maxWidth".
        val scaled = handle("device.screenshot.scaled", JSONObject())
        // The scaled form goes through the chunked Amazon path and comes back 1280 pixels wide.
        // The enhanced name accepts max_width.
        assertEquals("amazon_remote_management_chunked", scaled.payload["mode"])
        assertEquals(1280, ImageIO.read(ByteArrayInputStream(download(scaled.payload["cdnUrl"] as String))).width)
        val narrow = handle("device.screenshot.enhanced", JSONObject().put("max_width", 640))
        assertEquals(640, ImageIO.read(ByteArrayInputStream(download(narrow.payload["cdnUrl"] as String))).width)

        // Without SCREENSHOT, the scaled form fails outright, while the plain screenshot falls
        // back to PixelCopy of the activity built below.
        device.supportedFeatures -= "SCREENSHOT"
        assertEquals("Amazon enhanced screenshot capture is not available", handle("device.screenshot.scaled").error)
        val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val local = handle("device.screenshot")
        assertEquals("local_pixelcopy", local.payload["mode"])
        val image = ImageIO.read(ByteArrayInputStream(download(local.payload["cdnUrl"] as String)))
        // The uploaded capture is as wide as that activity's decor view.
        assertEquals(activity.window.decorView.width, image.width)
    }

    @Test
    fun checkUpdateComparesTheManifestWithThisBuild() {
        // A manifest with 0.6.19 and code 240030 yields updateAvailable false.
        val manifest = JSONObject().put("version", "0.6.19").put("versionCode", 240030).put("url", "${standIn.url}/agent.apk")
        standIn.put("/operator/apk/fire-tv-agent", manifest)
        assertEquals(false, handle("device.checkUpdate").payload["updateAvailable"])
        // put mutates the same manifest. The bumped version, code and added changelog make the
        // update available, and the command echoes version, URL and changelog.
        standIn.put("/operator/apk/fire-tv-agent", manifest.put("version", "0.6.20").put("versionCode", 240031).put("changelog", "fixes"))
        val update = handle("device.checkUpdate").payload
        assertEquals(true, update["updateAvailable"])
        assertEquals(listOf("0.6.20", "${standIn.url}/agent.apk", "fixes"), listOf(update["availableVersion"], update["downloadUrl"], update["changelog"]))
    }

    @Test
    fun unknownCommandsAndUnusablePayloadsFail() {
        // An unknown name fails with its own name in the message, a blank package is rejected, and
        // config.push without a payload fails.
        assertEquals("Unsupported command: device.selfDestruct", handle("device.selfDestruct").error)
        assertEquals("Invalid app.launch payload", handle("app.launch", JSONObject().put("package", " ")).error)
        assertEquals("No config payload", handle("config.push").error)
    }
}
