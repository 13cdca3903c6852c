/*
 * Robolectric tests that start the agent through AgentLauncher.boot and drive it against the
 * shared ControlPlaneStandIn. They cover command acks over socket and REST, heartbeat responses,
 * the watchdog restart and screen binding. The service only makes progress while awaitMain or
 * runLooperFor run the main looper, so every wait polls while advancing that looper. The agent's
 * state is read back through prefs, and boot() must first see a device token and an accepted
 * operator message.
 */
package com.torlatia.ctv.fire.service

import android.content.Context
import android.os.Looper
import com.torlatia.ctv.core.ControlPlaneStandIn
import com.torlatia.ctv.host.AgentLauncher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.UUID

/** The service as the host starts it (AgentLauncher.boot), against the control-plane stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class DeviceAgentServiceTest {
    /**
     * ControlPlaneStandIn is an object, so its recorded acks outlive each test; that is why
     * commands get a fresh UUID commandId and acks are filtered by it.
     */
    private val standIn = ControlPlaneStandIn
    private lateinit var booted: AgentLauncher.Booted
    /**
     * Lazy because booted is only assigned in boot(); JUnit builds a new instance per test, so
     * each test reads its own application's preferences.
     */
    private val prefs by lazy {
        booted.application.getSharedPreferences("trillboard_agent_prefs", Context.MODE_PRIVATE)
    }
    /**
     * Forced non-null, so it throws if no fingerprint has been stored yet; it is only used after
     * boot() has waited.
     */
    private val fingerprint get() = prefs.getString("fingerprint", null)!!

    @Before
    fun boot() {
        // Evaluated only for its side effect, so the standIn object is initialized before the
        // agent boots.
        standIn.url
        booted = AgentLauncher.boot()
        // Bound, with a token, and the socket (re)connected with that token.
        awaitMain { prefs.getString("device_token", null) }
        AgentLauncher.runLooperFor(1_000)
        // runCatching turns a throwing post into null, so awaitMain keeps retrying until a reply
        // carries ok.
        awaitMain {
            runCatching { standIn.post("/operator/devices/$fingerprint/message", JSONObject()) }
                .getOrNull()?.takeIf { it.optBoolean("ok") }
        }
    }

    @After
    fun stop() {
        booted.service.destroy()
        booted.activity.pause().stop().destroy()
    }

    /**
     * Advances the main looper 50 ms between reads until read gives non-null, failing after 15 s
     * of wall-clock time. Boolean conditions are written as true.takeIf { ... } so that false maps
     * to null and keeps polling.
     */
    private fun <T : Any> awaitMain(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            read()?.let { return it }
            AgentLauncher.runLooperFor(50)
        }
        throw AssertionError("timed out")
    }

    private fun acksFor(commandId: String) = standIn.list("/operator/acks").filter { it.optString("commandId") == commandId }

    private fun timezoneCommand(commandId: String) = JSONObject()
        .put("commandId", commandId)
        .put("command", "device.timezone.set")
        .put("payload", JSONObject().put("confirm", true).put("confirmation", "SET_TIMEZONE").put("timezoneId", "Europe/Berlin"))

    @Test
    fun socketCommandIsAckedOverSocketAndRestAndItsRedeliveryRefused() {
        val commandId = "cmd-${UUID.randomUUID()}"
        val sent = standIn.post("/operator/devices/$fingerprint/command", timezoneCommand(commandId))
        assertEquals("socket", sent.getString("via"))

        // One command yields two acks: the set check needs one via socket and one via REST.
        val acks = awaitMain { acksFor(commandId).takeIf { it.size == 2 } }
        assertEquals(setOf("socket", "rest"), acks.map { it.getString("via") }.toSet())
        acks.forEach {
            assertEquals("acked", it.getString("status"))
            assertEquals("amazon_remote_management", it.getJSONObject("details").getString("mode"))
        }

        // A network command already claimed in the receipts is not run or acked again.
        standIn.post("/operator/devices/$fingerprint/command", timezoneCommand(commandId))
        // A fixed 1.5 s instead of awaitMain, since the check is that no new ack arrives; the
        // count must stay 2.
        AgentLauncher.runLooperFor(1_500)
        assertEquals(2, acksFor(commandId).size)
    }

    @Test
    fun heartbeatResponseRefreshesTheTokenAdoptsTheScreenOnlyWhenUnboundAndRunsPushedCommands() {
        val service = booted.service.get()
        val handler = HeartbeatResponseHandler(service)
        val boundScreen = prefs.getString("screen_id", null)
        val oldToken = prefs.getString("device_token", null)

        // The invalid_device_token reason must bring a new token, while screen-other is ignored
        // because the device is already bound.
        handler(JSONObject().put("capabilityWriteRejectedReason", "invalid_device_token").put("screenId", "screen-other"))
        awaitMain { prefs.getString("device_token", null)?.takeIf { it != oldToken } }
        assertEquals(boundScreen, prefs.getString("screen_id", null))

        service.screenId = null
        val commandId = "cmd-${UUID.randomUUID()}"
        // The string entry is not an object and must be skipped without stopping the mute.on
        // command behind it.
        handler(
            JSONObject()
                .put("screenId", "screen-pushed")
                .put("commands", JSONArray().put("not a command").put(JSONObject().put("commandId", commandId).put("command", "mute.on"))),
        )
        // Asserted without waiting, so the screen is adopted within the handler call itself.
        assertEquals("screen-pushed", prefs.getString("screen_id", null))
        val acks = awaitMain { acksFor(commandId).takeIf { it.size == 2 } }
        assertEquals(listOf("acked", "acked"), acks.map { it.getString("status") })
    }

    @Test
    fun watchdogAlarmStartsTheServiceAgainOnceItsHeartbeatIsStale() {
        val application = booted.application
        // nextStartedService gives null once Robolectric's record of started services is empty,
        // which ends the sequence.
        val started = { generateSequence { shadowOf(application).nextStartedService }.map { it.component?.className }.toList() }
        // Drains the starts made during boot so only the watchdog's restart is counted.
        started()
        // Backdates the recorded heartbeat by three minutes; commit writes synchronously, before
        // the looper runs.
        application.getSharedPreferences("service_watchdog", Context.MODE_PRIVATE).edit()
            .putLong(DeviceAgentService::class.java.name, System.currentTimeMillis() - 3 * 60_000).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).plusSeconds(1))
        assertEquals(listOf(DeviceAgentService::class.java.name), started())
    }

    @Test
    fun screenBindingIsPairedThenDeleted() {
        assertNotEquals("screen-bound", prefs.getString("screen_id", null))
        standIn.post("/operator/devices/$fingerprint/binding", JSONObject().put("screenId", "screen-bound").put("venueType", "gym"))
        awaitMain { prefs.getString("venue_type", null)?.takeIf { it == "gym" } }
        assertEquals("screen-bound", prefs.getString("screen_id", null))

        standIn.post("/operator/devices/$fingerprint/binding", JSONObject().put("action", "deleted"))
        // After the deleted action both the stored screen_id and the live service field must be
        // cleared.
        awaitMain { true.takeIf { prefs.getString("screen_id", null) == null } }
        assertNull(booted.service.get().screenId)
    }
}
