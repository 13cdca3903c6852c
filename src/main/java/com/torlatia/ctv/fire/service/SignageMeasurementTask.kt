/*
 * Collects a signage measurement tagged with this device's model through the service's collector,
 * or returns null without collecting when the constructor flag is false.
 */
package com.torlatia.ctv.fire.service

import android.os.Build
import com.torlatia.ctv.fire.measurement.SignageMeasurementSnapshot

class SignageMeasurementTask(
    private val service: DeviceAgentService,
    private val shouldCollectSignageMeasurement: Boolean,
) {
    suspend operator fun invoke(): SignageMeasurementSnapshot? {
        if (!shouldCollectSignageMeasurement) return null
        return service.signageMeasurementCollector.collect(
            Build.MODEL,
        )
    }
}
