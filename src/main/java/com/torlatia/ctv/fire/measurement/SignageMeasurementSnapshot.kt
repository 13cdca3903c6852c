package com.torlatia.ctv.fire.measurement

import com.torlatia.ctv.core.identity.BleScanSnapshot
import com.torlatia.ctv.core.identity.NativeSensorSnapshot

/**
 * A field is null when its collector failed; the collector runs both.
 */
data class SignageMeasurementSnapshot(
    val ble: BleScanSnapshot?,
    val nativeSensors: NativeSensorSnapshot?,
)
