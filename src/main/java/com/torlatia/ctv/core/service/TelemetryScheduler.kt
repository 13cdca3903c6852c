/*
 * Runs one coroutine in scope that alternates beat and delay. Beats never overlap, and each wait
 * starts only after the previous post returns. beat counts unbound payloads in unboundBeats, and
 * nextDelayMs turns that count into the next wait. resetBindingBackoff may zero the count from
 * another thread, which is why the field is volatile.
 */
package com.torlatia.ctv.core.service

import android.util.Log
import com.torlatia.ctv.core.AgentConfig
import com.torlatia.ctv.core.net.ApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sends a heartbeat at once and then every 30 s to [AgentConfig.heartbeatEndpoint], and hands each
 * JSON answer to [onHeartbeatResponse]. While the payload carries no screenId (the screen is
 * unbound) the interval doubles with each beat, up to 5 minutes, until a bound payload or
 * [resetBindingBackoff] brings it back to 30 s.
 */
class TelemetryScheduler(
    private val scope: CoroutineScope,
    private val config: AgentConfig,
    private val apiClient: ApiClient,
    private val payloadBuilder: suspend () -> JSONObject,
    private val onHeartbeatResponse: (JSONObject) -> Unit,
) {
    private var job: Job? = null

    /** Heartbeats sent in a row without a screenId; 0 keeps the regular interval. */
    @Volatile
    private var unboundBeats = 0

    /** Starts the loop; does nothing while it already runs. */
    @Synchronized
    fun start() {
        // Testing isActive rather than null lets start launch again after the earlier job finished
        // or was cancelled from outside.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                beat()
                delay(nextDelayMs())
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    /** Back to the regular interval, e.g. once a heartbeat answer has bound the screen. */
    fun resetBindingBackoff() {
        unboundBeats = 0
    }

    /**
     * A failing payload builder, a failed post or a failing handler only skips this beat; the
     * loop goes on.
     */
    private suspend fun beat() {
        try {
            val payload = payloadBuilder()
            // The count changes before posting, so an unbound beat counts even when the post
            // fails. A throwing builder leaves the count unchanged.
            unboundBeats = if (payload.optString("screenId").isBlank()) unboundBeats + 1 else 0
            val response = apiClient.postHeartbeat(config.heartbeatEndpoint, payload)
            if (response == null) {
                Log.w(TAG, "Heartbeat failed")
                return
            }
            onHeartbeatResponse(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Heartbeat skipped: ${e.message}", e)
        }
    }

    private fun nextDelayMs(): Long {
        val beats = unboundBeats
        // Worked values: 0 or 1 unbound beats wait 30 s, 2 wait 60 s, 3 wait 120 s and 4 wait 240
        // s. From 5 on, 480 s is capped to 300 s.
        if (beats <= 1) return HEARTBEAT_INTERVAL_MS
        // Capping the shift at 4 also keeps a long unbound run from shifting the value out of
        // range.
        return (HEARTBEAT_INTERVAL_MS shl (beats - 1).coerceAtMost(4)).coerceAtMost(MAX_UNBOUND_INTERVAL_MS)
    }

    companion object {
        private const val TAG = "TelemetryScheduler"

        /** The same 30 s as the Fire agent's AgentConfig.HEARTBEAT_INTERVAL_MS. */
        const val HEARTBEAT_INTERVAL_MS = 30_000L
        private const val MAX_UNBOUND_INTERVAL_MS = 5 * 60_000L
    }
}
