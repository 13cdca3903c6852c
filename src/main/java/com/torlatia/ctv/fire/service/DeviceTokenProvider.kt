/*
 * Reads the stored device token from the service's preferences, or null if absent.
 */
package com.torlatia.ctv.fire.service

class DeviceTokenProvider(private val service: DeviceAgentService) {
    operator fun invoke(): String? = service.prefs.getString("device_token", null)
}
