/*
 * Wraps one EMA reboot as a function taking the device handle: it normalizes the delay, sends it
 * and gives the response to the client.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement

/**
 * Reboots the device after a delay that is normalized locally before the call.
 */
internal class RebootDeviceCall(
    private val delaySeconds: Int,
    private val client: AmazonRemoteManagementClient,
) : (IDeviceManagement) -> AmazonRemoteManagementClient.CallResult {
    override fun invoke(remote: IDeviceManagement): AmazonRemoteManagementClient.CallResult {
        val safeDelaySeconds = AmazonRemoteManagementContracts.normalizeRebootDelaySeconds(delaySeconds)
        val response = remote.rebootDevice(safeDelaySeconds)
        // Metadata uses the normalized delay, so it matches what EMA received.
        return client.amazonCallResult(
            "reboot",
            response,
            mapOf(
                "action" to "reboot",
                "delaySeconds" to safeDelaySeconds,
            ),
        )
    }
}
