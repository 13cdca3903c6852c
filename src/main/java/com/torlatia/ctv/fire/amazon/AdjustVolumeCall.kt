/*
 * Wraps one EMA volume step as a function taking the device handle; the response goes to the
 * client for a CallResult.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement

/**
 * Steps the volume up or down through EMA.
 */
internal class AdjustVolumeCall(
    private val volumeUp: Boolean,
    private val client: AmazonRemoteManagementClient,
) : (IDeviceManagement) -> AmazonRemoteManagementClient.CallResult {
    override fun invoke(remote: IDeviceManagement): AmazonRemoteManagementClient.CallResult {
        val response = remote.adjustVolume(volumeUp)
        // Metadata records the direction as text, up or down.
        return client.amazonCallResult(
            "volume adjust",
            response,
            mapOf("volume" to if (volumeUp) "up" else "down"),
        )
    }
}
