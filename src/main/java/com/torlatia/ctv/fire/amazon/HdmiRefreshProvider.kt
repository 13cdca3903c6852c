package com.torlatia.ctv.fire.amazon

import com.amazon.ads.ema.api.IDeviceManagement
import com.amazon.ads.ema.api.model.ApiResponse

internal class HdmiRefreshProvider(
    private val remote: IDeviceManagement,
) : () -> ApiResponse {
    /**
     * Triggers an HDMI status refresh on every call and returns the raw response.
     * Returns EMA's raw ApiResponse; nothing here wraps it in a CallResult.
     */
    override fun invoke(): ApiResponse = remote.refreshHdmiStatus()
}
