/*
 * Applies a heartbeat reply to the agent in a fixed order: capability auth first, then screen
 * binding recovery, then pushed commands dispatched in array order.
 */
package com.torlatia.ctv.fire.service

import android.util.Log
import org.json.JSONObject

// ──────────────────────────────────────────────────────────────────────────
// HEARTBEAT RESPONSE HANDLERS
// ──────────────────────────────────────────────────────────────────────────

internal class HeartbeatResponseHandler(private val agent: DeviceAgentService) : ((JSONObject) -> Unit) {

    override fun invoke(body: JSONObject) {
        // Capability auth handling
        agent.handleCapabilityAuthResponse(body)
        // Binding recovery: extract screenId if we're unbound
        val resolvedScreenId = body.optString("screenId", "").ifBlank { null }
        // A blank or missing screenId becomes null, so an already bound screen is never replaced;
        // adopting a new one also resets the binding backoff.
        if (agent.screenId.isNullOrEmpty() && resolvedScreenId != null) {
            Log.i("DeviceAgentService", "[binding] Screen resolved from heartbeat: ${resolvedScreenId}")
            agent.telemetryScheduler.resetBindingBackoff()
            agent.updateScreenId(resolvedScreenId, null)
        }
        // Push commands
        val commands = body.optJSONArray("commands")
        if (commands != null && commands.length() > 0) {
            Log.i("DeviceAgentService", "[commands] Received ${commands.length()} command(s) via heartbeat")
            for (i in 0 until commands.length()) {
                // Each command runs in its own try, so a non-object entry or a failing handler is
                // logged and the remaining commands still run.
                try {
                    val cmd = commands.getJSONObject(i)
                    agent.handleDeviceCommand(cmd)
                } catch (e: Exception) {
                    Log.w("DeviceAgentService", "[commands] Failed to process heartbeat command $i", e)
                }
            }
        }
    }
}
