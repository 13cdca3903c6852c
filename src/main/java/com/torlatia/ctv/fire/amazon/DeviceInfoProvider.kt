/*
 * Reads the device info from EMA on each invocation, with no caching here.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement
import com.amazon.ads.ema.api.model.DeviceInfo

internal class DeviceInfoProvider(
    private val remote: IDeviceManagement,
) : () -> DeviceInfo {
    override fun invoke(): DeviceInfo = remote.deviceInfo
}
