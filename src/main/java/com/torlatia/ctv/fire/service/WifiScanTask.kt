package com.torlatia.ctv.fire.service

import android.util.Log
import com.torlatia.ctv.core.identity.WifiScanCollector
import com.torlatia.ctv.core.identity.WifiScanSnapshot

class WifiScanTask(private val service: DeviceAgentService) {
    // A failed scan must not block the heartbeat, so it yields null instead.
    operator fun invoke(): WifiScanSnapshot? = try {
        WifiScanCollector.collect(service)
    } catch (exception: Exception) {
        // Only the exception message is logged, without the stack trace, under the service's tag.
        Log.w("DeviceAgentService", "WiFi scan failed (non-blocking): ${exception.message}")
        null
    }
}
