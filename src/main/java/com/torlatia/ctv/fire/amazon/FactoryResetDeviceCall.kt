/*
 * Wraps one EMA factory reset as a function taking the device handle; EMA's response goes to the
 * client for a CallResult.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement

/** Factory-resets the device, optionally wiping external storage as well. */
internal class FactoryResetDeviceCall(
    private val wipeExternalStorage: Boolean,
    private val client: AmazonRemoteManagementClient,
) : (IDeviceManagement) -> AmazonRemoteManagementClient.CallResult {
    override fun invoke(remote: IDeviceManagement): AmazonRemoteManagementClient.CallResult {
        val response = remote.factoryResetDevice(wipeExternalStorage)
        // Metadata records the action and whether external storage is wiped, as sent to EMA.
        return client.amazonCallResult(
            "factory reset",
            response,
            mapOf(
                "action" to "factory_reset",
                "wipeExternalStorage" to wipeExternalStorage,
            ),
        )
    }
}
