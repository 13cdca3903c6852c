/*
 * Runs caller-supplied BLE and sensor lambdas concurrently for approved models and packs their
 * results into one snapshot; other models get null and neither lambda runs.
 */
package com.torlatia.ctv.fire.measurement

import com.torlatia.ctv.core.identity.BleScanSnapshot
import com.torlatia.ctv.core.identity.NativeSensorSnapshot
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class SignageMeasurementCollector(
    private val bleScan: suspend () -> BleScanSnapshot?,
    private val nativeSensorCollect: suspend () -> NativeSensorSnapshot?,
) {
    companion object {
        const val BLE_SCAN_DURATION_MS = 15_000L
        const val NATIVE_SENSOR_WINDOW_MS = 2_000L
    }

    suspend fun collect(model: String?): SignageMeasurementSnapshot? {
        if (!SignageMeasurementPolicy.isTargetModel(model)) return null

        // BLE scan and sensor collection run concurrently.
        return coroutineScope {
            val bleDeferred = async { bleScan() }
            val sensorDeferred = async { nativeSensorCollect() }

            // Both awaits sit inside coroutineScope, so the call waits for the slower lambda, and
            // an exception from either cancels the other and propagates.
            SignageMeasurementSnapshot(
                ble = bleDeferred.await(),
                nativeSensors = sensorDeferred.await(),
            )
        }
    }
}
