/*
 * Wraps one EMA display power change as a function taking the device handle; the response goes to
 * the client for a CallResult.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement

/** Turns the display on or off through EMA. */
internal class SetDisplayPowerCall(
    private val powerOn: Boolean,
    private val client: AmazonRemoteManagementClient,
) : (IDeviceManagement) -> AmazonRemoteManagementClient.CallResult {
    override fun invoke(remote: IDeviceManagement): AmazonRemoteManagementClient.CallResult {
        val response = remote.setDisplayPower(powerOn)
        // Metadata records power as text, on or off.
        return client.amazonCallResult(
            "display power",
            response,
            mapOf("power" to if (powerOn) "on" else "off"),
        )
    }
}
