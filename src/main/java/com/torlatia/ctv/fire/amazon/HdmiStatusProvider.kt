/*
 * Reads HDMI status from EMA on each invocation, exposing it as a no-argument function.
 */
package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement
import com.amazon.ads.ema.api.model.HdmiStatus

internal class HdmiStatusProvider(
    private val remote: IDeviceManagement,
) : () -> HdmiStatus {
    override fun invoke(): HdmiStatus = remote.hdmiStatus
}
