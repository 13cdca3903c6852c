/*
 * Sends a rotation string to EMA as one call, then passes the response to the client for a
 * CallResult.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement

/** Applies an already normalized screen rotation through EMA. */
internal class SetScreenRotationCall(
    private val normalized: String,
    private val client: AmazonRemoteManagementClient,
) : (IDeviceManagement) -> AmazonRemoteManagementClient.CallResult {
    override fun invoke(remote: IDeviceManagement): AmazonRemoteManagementClient.CallResult {
        // The string goes to EMA as given; no check or normalizing happens here.
        val response = remote.setScreenRotation(normalized)
        return client.amazonCallResult(
            "screen rotation set",
            response,
            mapOf("rotation" to normalized),
        )
    }
}
