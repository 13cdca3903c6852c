/*
 * Gathers the two optional heartbeat inputs, a WiFi scan and a signage measurement, by launching
 * each as an async child of the caller's scope and awaiting both; either part may be null.
 */
package com.torlatia.ctv.fire.service

import com.torlatia.ctv.core.identity.WifiScanSnapshot
import com.torlatia.ctv.fire.measurement.SignageMeasurementSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class HeartbeatPartsCollector(
    private val service: DeviceAgentService,
    private val shouldCollectSignageMeasurement: Boolean,
) {
    // Runs the WiFi scan and the signage measurement concurrently.
    suspend operator fun invoke(
        scope: CoroutineScope,
    ): Pair<WifiScanSnapshot?, SignageMeasurementSnapshot?> {
        val wifiSnapshotDeferred = scope.async {
            WifiScanTask(service).invoke()
        }
        val signageMeasurementDeferred = scope.async {
            SignageMeasurementTask(
                service = service,
                shouldCollectSignageMeasurement = shouldCollectSignageMeasurement,
            ).invoke()
        }
        // WiFi is awaited first, but both jobs are already running, so the wait lasts about as
        // long as the slower one.
        return wifiSnapshotDeferred.await() to signageMeasurementDeferred.await()
    }
}
