/*
 * Reads system resource figures from EMA on each invocation, as a no-argument function.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement
import com.amazon.ads.ema.api.model.SystemResources

internal class SystemResourcesProvider(
    private val remote: IDeviceManagement,
) : () -> SystemResources {
    override fun invoke(): SystemResources = remote.systemResources
}
