package com.torlatia.ctv.core.identity

/**
 * Mean readings of the device's own sensors over one window. A reading is null when the sensor is
 * absent or sent nothing; with neither sensor present, [skipReason] says so.
 */
data class NativeSensorSnapshot(
    val ambientLightLux: Float?,
    val barometerPressureHpa: Float?,
    val sampleCount: Int,
    val windowMs: Long,
    val skipReason: String? = null,
)
