/*
 * Reads network status from EMA on each invocation, exposing it as a no-argument function.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement
import com.amazon.ads.ema.api.model.NetworkStatus

internal class NetworkStatusProvider(
    private val remote: IDeviceManagement,
) : () -> NetworkStatus {
    override fun invoke(): NetworkStatus = remote.networkStatus
}
