/*
 * Captures native sensor readings over the signage measurement window; any ordinary failure is
 * logged and yields null, so signage collection is never blocked by a sensor error.
 */
package com.torlatia.ctv.fire.service

import android.util.Log
import com.torlatia.ctv.core.identity.NativeSensorCollector
import com.torlatia.ctv.core.identity.NativeSensorSnapshot
import com.torlatia.ctv.fire.measurement.SignageMeasurementCollector
import java.util.concurrent.CancellationException

class NativeSensorCaptureTask(private val service: DeviceAgentService) {
    suspend operator fun invoke(): NativeSensorSnapshot? {
        return try {
            NativeSensorCollector.collect(
                service,
                SignageMeasurementCollector.NATIVE_SENSOR_WINDOW_MS,
            )
        } catch (exception: CancellationException) {
            // Cancellation is propagated rather than treated as a capture failure.
            throw exception
        } catch (exception: Exception) {
            // Unlike WifiScanTask, this passes the throwable itself, so the stack trace is logged
            // and not only the message.
            Log.w("DeviceAgentService", "Signage native-sensor capture failed (non-blocking)", exception)
            null
        }
    }
}
