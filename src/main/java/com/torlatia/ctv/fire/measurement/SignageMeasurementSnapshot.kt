package com.torlatia.ctv.fire.measurement

import com.torlatia.ctv.core.identity.BleScanSnapshot
import com.torlatia.ctv.core.identity.NativeSensorSnapshot

/**
 * Both fields are nullable, though the collector always fills them.
 */
data class SignageMeasurementSnapshot(
    val ble: BleScanSnapshot?,
    val nativeSensors: NativeSensorSnapshot?,
)
