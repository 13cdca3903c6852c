/*
 * Builds the heartbeat payload by handing the whole job to the service's suspending builder.
 */
package com.torlatia.ctv.fire.service

import com.torlatia.ctv.core.models.HeartbeatPayload

class TelemetryHeartbeatTask(private val service: DeviceAgentService) {
    suspend operator fun invoke(): HeartbeatPayload = service.buildHeartbeatPayload()
}
