package com.torlatia.ctv.core.sensing

/**
 * CSI received since the previous heartbeat, one entry per measured transmitter.
 */
data class CsiSnapshot(
    val frameCount: Int,
    val windowStartMs: Long,
    val windowEndMs: Long,
    val nodes: List<CsiNodeSummary>,
)

/**
 * amplitudeVariance is the variance over time of each frame's mean subcarrier amplitude: near 0
 * in a still room, higher while people move through the link.
 */
data class CsiNodeSummary(
    val mac: String,
    val nodeAddress: String,
    val frameCount: Int,
    val meanRssi: Double,
    val subcarrierCount: Int,
    val meanAmplitude: Double,
    val amplitudeVariance: Double,
)
