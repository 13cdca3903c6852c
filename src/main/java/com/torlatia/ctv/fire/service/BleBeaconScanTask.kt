/*
 * Runs a BLE beacon scan over the signage measurement window defined by
 * SignageMeasurementCollector; any ordinary failure becomes a logged warning and a null result, so
 * callers carry on without beacon data.
 */
package com.torlatia.ctv.fire.service

import android.util.Log
import com.torlatia.ctv.core.identity.BleBeaconScanner
import com.torlatia.ctv.core.identity.BleScanSnapshot
import com.torlatia.ctv.fire.measurement.SignageMeasurementCollector
import java.util.concurrent.CancellationException

class BleBeaconScanTask(private val service: DeviceAgentService) {
    suspend operator fun invoke(): BleScanSnapshot? {
        return try {
            BleBeaconScanner.scan(
                service,
                SignageMeasurementCollector.BLE_SCAN_DURATION_MS,
            )
        } catch (exception: CancellationException) {
            // Cancellation is propagated rather than treated as a scan failure.
            throw exception
        } catch (exception: Exception) {
            // The exception object itself is passed, so its stack trace is logged too.
            Log.w("DeviceAgentService", "Signage BLE scan failed (non-blocking)", exception)
            null
        }
    }
}
