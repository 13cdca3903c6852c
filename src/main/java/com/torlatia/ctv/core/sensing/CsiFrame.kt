package com.torlatia.ctv.core.sensing

/**
 * One channel state information report from a sensing node: the transmitter it measured, the
 * RSSI, and the amplitude of each subcarrier.
 */
class CsiFrame(
    val nodeAddress: String,
    val mac: String,
    val rssi: Int,
    val amplitudes: FloatArray,
    val receivedAtMs: Long,
)
