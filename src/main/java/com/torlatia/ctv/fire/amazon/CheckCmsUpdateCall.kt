/*
 * Runs one EMA CMS update check as a function taking the device handle, then passes the response
 * and metadata to the client for a CallResult.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement

/**
 * Asks EMA to check for a CMS update.
 */
internal class CheckCmsUpdateCall(
    private val forceApply: Boolean,
    private val client: AmazonRemoteManagementClient,
) : (IDeviceManagement) -> AmazonRemoteManagementClient.CallResult {
    override fun invoke(remote: IDeviceManagement): AmazonRemoteManagementClient.CallResult {
        val response = remote.checkCmsUpdate(forceApply)
        // Metadata echoes forceApply as sent, tagged with target cms.
        return client.amazonCallResult(
            "CMS update check",
            response,
            mapOf(
                "target" to "cms",
                "forceApply" to forceApply,
            ),
        )
    }
}
