/*
 * Runs the agent's control-plane client classes against the local server from ControlPlaneStandIn.
 * It covers registration and token renewal, heartbeats and their answers, command acks over REST
 * and the socket, and manifest and upload URL lookups, including the null or false results when
 * nothing listens. Each instance uses a fresh random fingerprint, so records left by other tests
 * never match. ApiClient reads token and screenId through the providers given in setUp.
 */
package com.torlatia.ctv.core

import com.torlatia.ctv.core.models.DeviceCapabilityPayload
import com.torlatia.ctv.core.models.HeartbeatPayload
import com.torlatia.ctv.core.net.ApiClient
import com.torlatia.ctv.core.service.TelemetryScheduler
import com.torlatia.ctv.core.socket.AgentSocketManager
import com.torlatia.ctv.fire.device.PowerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** The core control-plane classes against the stand-in in stubs/control-plane, as the Fire agent configures them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ControlPlaneTest {
    private val standIn = ControlPlaneStandIn
    private val fingerprint = "fp-${UUID.randomUUID()}"
    private lateinit var config: AgentConfig
    private lateinit var api: ApiClient

    /**
     * Volatile because the scheduler's IO threads read these through the providers.
     */
    @Volatile
    private var token: String? = null

    @Volatile
    private var screenId: String? = null

    @Before
    fun setUp() {
        // Reading url starts the server if needed before any request.
        standIn.url
        config = com.torlatia.ctv.fire.AgentConfig.coreConfig
        api = ApiClient(config, tokenProvider = { token }, screenIdProvider = { screenId })
    }

    /**
     * Resolves with registration allowed and keeps the token and screen id for the providers; the
     * !! fails the test if resolution gives null.
     */
    private fun bind() = api.fetchScreenResolution(fingerprint, retryAfterRegistration = true, preferCachedToken = true)!!
        .also { token = it.deviceToken; screenId = it.screenId }

    @Test
    fun resolutionRegistersAnUnknownDeviceThenKeepsOrRenewsItsToken() {
        // An unseen fingerprint resolves to null when registration is not retried.
        assertNull(api.fetchScreenResolution(fingerprint, retryAfterRegistration = false, preferCachedToken = true))
        val first = bind()
        assertNotNull(first.deviceToken)
        // When the cached token is preferred, a second lookup returns an equal result, token
        // included.
        assertEquals(first, api.fetchScreenResolution(fingerprint, retryAfterRegistration = false, preferCachedToken = true))
        // Without the cache preference the same screen gets a new token.
        val renewed = api.fetchScreenResolution(fingerprint, retryAfterRegistration = false, preferCachedToken = false)!!
        assertEquals(first.screenId, renewed.screenId)
        assertNotEquals(first.deviceToken, renewed.deviceToken)
    }

    @Test
    fun heartbeatGoesOutAtOnceAndItsAnswerIsHandedOn() {
        bind()
        // Queues a command on the server before the scheduler starts, so it comes back in the
        // heartbeat answer.
        standIn.post("/operator/devices/$fingerprint/command", JSONObject().put("command", "power.on").put("via", "heartbeat"))
        // The real snapshot from the test context, with CSI sensing fixed so its chipset is known
        // to the assertions below.
        val capabilities = PowerController(RuntimeEnvironment.getApplication()).capabilitySnapshot()
            .copy(wifiCsiSensing = DeviceCapabilityPayload.WifiCsiSensing(supported = false, nodeCount = 0, chipset = "none"))
        val responses = LinkedBlockingQueue<JSONObject>()
        val scope = CoroutineScope(Dispatchers.IO)
        // payloadBuilder runs for each beat; its null crash time and NaN lux test what the
        // protocol payload drops.
        val scheduler = TelemetryScheduler(
            scope = scope,
            config = config,
            apiClient = api,
            payloadBuilder = {
                HeartbeatPayload(
                    fingerprint = fingerprint,
                    screenId = screenId,
                    status = "active",
                    metrics = mapOf("uptimeSeconds" to 5, "lastCrashTime" to null),
                    deviceCapabilities = capabilities,
                    ambientLightLux = Float.NaN,
                ).toProtocolPayload()
            },
            onHeartbeatResponse = { responses.add(it) },
        )
        try {
            scheduler.start()
            // Allows 10 s for the first answer; the !! fails the test if none came.
            val response = responses.poll(10, SECONDS)!!
            assertEquals(screenId, response.getString("screenId"))
            assertEquals("power.on", response.getJSONArray("commands").getJSONObject(0).getString("command"))
            // The server keeps every heartbeat it received; last picks this device's latest.
            val sent = standIn.list("/operator/heartbeats").last { it.getJSONObject("payload").optString("fingerprint") == fingerprint }
            assertEquals(screenId, sent.getString("screenIdHeader"))
            val payload = sent.getJSONObject("payload")
            // The null lastCrashTime is left out of the metrics sent.
            assertEquals("{\"uptimeSeconds\":5}", payload.getJSONObject("metrics").toString())
            // A NaN lux is not sent at all.
            assertFalse(payload.has("ambientLightLux"))
            val sentCapabilities = payload.getJSONObject("deviceCapabilities")
            assertTrue(sentCapabilities.getJSONObject("power").getBoolean("supportsSoftBlackout"))
            assertEquals("none", sentCapabilities.getJSONObject("wifiCsiSensing").getString("chipset"))

            // A stopped scheduler starts over with an immediate beat; a stale token is refused.
            scheduler.stop()
            // The provider hands this value to the next beat.
            token = "stale"
            scheduler.start()
            // The refusal arrives as an ordinary heartbeat answer carrying its reason, so it
            // reaches the same queue.
            assertEquals("invalid_device_token", responses.poll(10, SECONDS)!!.getString("capabilityWriteRejectedReason"))
        } finally {
            // Runs even if an assertion failed before the first stop; cancelling the scope cancels
            // the scheduler's coroutines.
            scheduler.stop()
            scope.cancel()
        }
    }

    @Test
    fun commandAckReachesTheControlPlane() {
        bind()
        assertTrue(api.sendCommandAck("cmd-$fingerprint", "acked", JSONObject().put("power", "on"), screenId))
        val ack = standIn.list("/operator/acks").single { it.getString("commandId") == "cmd-$fingerprint" }
        assertEquals("rest", ack.getString("via"))
        assertEquals(screenId, ack.getString("screenId"))
        assertEquals("on", ack.getJSONObject("details").getString("power"))
    }

    @Test
    fun socketDeliversCommandsAndBindingsAndCarriesTheAckBack() {
        // No bind here: the socket connects with the fingerprint as screen id and no device token.
        val socket = AgentSocketManager(config)
        val connected = CountDownLatch(1)
        val bindings = LinkedBlockingQueue<JSONObject>()
        socket.connect(
            screenId = fingerprint,
            listener = object : AgentSocketManager.Listener {
                // Lets the test wait for the connection before asking the server to send.
                override fun onConnect(socketId: String?) = connected.countDown()

                override fun onDeviceCommand(payload: JSONObject) {
                    socket.emitCommandAck(JSONObject().put("commandId", payload.getString("commandId")).put("status", "acked"))
                }

                override fun onScreenBinding(payload: JSONObject) {
                    bindings.add(payload)
                }
            },
            deviceToken = null,
        )
        try {
            assertTrue(connected.await(10, SECONDS))
            val sent = standIn.post("/operator/devices/$fingerprint/command", JSONObject().put("command", "device.screenshot"))
            assertEquals("socket", sent.getString("via"))
            // The ack arrives asynchronously, so the ack list is polled until this command id
            // appears.
            val ack = standIn.awaitValue {
                standIn.list("/operator/acks").firstOrNull { it.optString("commandId") == sent.getString("commandId") }
            }
            assertEquals("socket", ack.getString("via"))
            assertEquals(fingerprint, ack.getString("device"))
            standIn.post("/operator/devices/$fingerprint/binding", JSONObject().put("screenId", "screen-x").put("action", "paired"))
            assertEquals("screen-x", bindings.poll(10, SECONDS)!!.getString("screenId"))
        } finally {
            // Runs even when an assertion fails, so no socket is left open for later tests.
            socket.disconnect()
        }
    }

    @Test
    fun manifestAndUploadUrlAreReadAndFailuresGiveNull() {
        standIn.put("/operator/apk/$fingerprint", JSONObject().put("version", "0.7.0").put("versionCode", 240040).put("url", "${standIn.url}/a.apk"))
        // The last field is null because the stored manifest gives only version, code and url.
        assertEquals(ApiClient.ApkManifest("0.7.0", 240040, "${standIn.url}/a.apk", null), api.fetchApkManifest(fingerprint))
        val upload = api.getScreenshotUploadUrl(fingerprint, "video/mp4", "screen_recording")!!
        assertTrue(upload.uploadUrl.startsWith("${standIn.url}/uploads/screen_recording-"))
        assertNull(api.fetchApkManifest("unknown-$fingerprint"))
        // An empty fingerprint gives null rather than a URL.
        assertNull(api.getScreenshotUploadUrl(""))

        // Port 0 picks a free port, and closing the socket at once leaves that port with nothing
        // listening.
        val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        // The property is cleared only while the offline client is built and is put back right
        // after, so the rest of the run sees it again.
        val saved = System.clearProperty("torlatia.apiBaseUrl")
        val offline = try {
            ApiClient(AgentConfig(closed, closed, "/hb", "prefs", "refresh", "blackout"), { "token" }, { "screen" })
        } finally {
            System.setProperty("torlatia.apiBaseUrl", saved)
        }
        // Every call below fails to connect, and each is expected to report that as null or false
        // instead of throwing.
        assertNull(offline.fetchScreenResolution(fingerprint, retryAfterRegistration = true, preferCachedToken = true))
        assertFalse(offline.sendCommandAck("cmd", "acked", JSONObject(), null))
        assertNull(offline.fetchApkManifest("fire-tv-agent"))
        assertNull(offline.getScreenshotUploadUrl(fingerprint))
        assertNull(offline.postHeartbeat("/hb", JSONObject()))
    }
}
