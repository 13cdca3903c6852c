/*
 * Sets an absolute volume through EMA as a function taking the device handle, passing the response
 * to the client.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement

/**
 * Applies an absolute volume level, clamped to 0..100.
 */
internal class SetVolumeLevelCall(
    private val level: Int,
    private val client: AmazonRemoteManagementClient,
) : (IDeviceManagement) -> AmazonRemoteManagementClient.CallResult {
    override fun invoke(remote: IDeviceManagement): AmazonRemoteManagementClient.CallResult {
        // Out-of-range values clamp: 150 becomes 100, -5 becomes 0; metadata records the clamped
        // value.
        val coerced = level.coerceIn(0, 100)
        val response = remote.setVolumeLevel(coerced)
        return client.amazonCallResult(
            "volume set",
            response,
            mapOf("volume" to coerced),
        )
    }
}
