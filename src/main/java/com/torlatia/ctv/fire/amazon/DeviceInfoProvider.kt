package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement
import com.amazon.ads.ema.api.model.DeviceInfo

internal class DeviceInfoProvider(
    private val receiver: IDeviceManagement,
) : () -> DeviceInfo {
    /**
     * Reads deviceInfo again on every invocation; this class caches nothing.
     */
    override fun invoke(): DeviceInfo = receiver.deviceInfo
}
