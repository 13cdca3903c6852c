/*
 * Returns whatever the service's deviceHealthCollector samples, once per call.
 */
package com.torlatia.ctv.fire.service

class DeviceHealthSampler(private val service: DeviceAgentService) {
    operator fun invoke(): Map<String, Any> = service.deviceHealthCollector.sample()
}
