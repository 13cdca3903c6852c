package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement

/**
 * Asks EMA to check for an OS update.
 * `forceApply` is passed through to EMA unchanged.
 */
internal class CheckOsUpdateCall(
    private val forceApply: Boolean,
    private val client: AmazonRemoteManagementClient,
) : (IDeviceManagement) -> AmazonRemoteManagementClient.CallResult {
    override fun invoke(remote: IDeviceManagement): AmazonRemoteManagementClient.CallResult {
        val response = remote.checkOsUpdate(forceApply)
        // The "target" entry is the only detail that tells this result apart from the CMS update
        // check's.
        return client.amazonCallResult(
            "OS update check",
            response,
            mapOf(
                "target" to "os",
                "forceApply" to forceApply,
            ),
        )
    }
}
