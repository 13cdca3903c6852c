/*
 * Wraps a remote call so it runs only when the device reports at least one of the listed features.
 * Features are checked in list order, and the first supported one runs the block exactly once.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement
import com.torlatia.ctv.fire.amazon.AmazonRemoteManagementClient.CallResult

internal class WithAnyFeatureBlock(
    private val features: List<String>,
    private val block: (IDeviceManagement) -> CallResult,
    private val client: AmazonRemoteManagementClient
) : (IDeviceManagement) -> CallResult {
    override fun invoke(remote: IDeviceManagement): CallResult {
        features.forEach {
            if (client.isFeatureSupported(remote, it)) {
                return block(remote)
            }
        }

        // Reached when no feature is supported. This includes an empty feature list, where the
        // block never runs.
        return CallResult(
            false,
            mapOf("amazonRemoteManagement" to true),
            "Amazon features ${features.joinToString(" or ")} are not supported on this device"
        )
    }
}
