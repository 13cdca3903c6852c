/*
 * Frames may arrive from any thread, and every method holds the object's lock. Each frame is
 * reduced to its mean subcarrier amplitude, which updates a per-MAC running mean and sum of
 * squared deviations. aggregate reads these out and then clears the state, so each frame counts in
 * exactly one snapshot.
 */
package com.torlatia.ctv.core.sensing

/**
 * Folds CSI frames into running per-transmitter statistics (Welford's mean and variance), so no
 * frame is kept between heartbeats.
 */
object CsiAggregator {
    private class Stats(val nodeAddress: String) {
        var frames = 0
        var rssiSum = 0L
        var subcarriers = 0
        var mean = 0.0
        var m2 = 0.0
    }

    /**
     * Keyed by transmitter MAC, and LinkedHashMap keeps snapshot nodes in first-seen order.
     * nodeAddress comes from the first frame seen for each MAC.
     */
    private val stats = LinkedHashMap<String, Stats>()
    private var windowStartMs = 0L
    private var windowEndMs = 0L

    @Synchronized
    fun addFrame(frame: CsiFrame) {
        // Empty frames leave the window untouched and never create a zero-frame node, whose
        // division in aggregate would have no frames to divide by.
        if (frame.amplitudes.isEmpty()) return
        // The first frame after a clear opens the window. clear does not reset windowStartMs; it
        // is only overwritten here.
        if (stats.isEmpty()) windowStartMs = frame.receivedAtMs
        // Taking the maximum means a late frame with an older timestamp cannot shrink the window.
        windowEndMs = maxOf(windowEndMs, frame.receivedAtMs)
        val node = stats.getOrPut(frame.mac) { Stats(frame.nodeAddress) }
        val amplitude = frame.amplitudes.average()
        node.frames++
        node.rssiSum += frame.rssi
        node.subcarriers = maxOf(node.subcarriers, frame.amplitudes.size)
        val delta = amplitude - node.mean
        // Example with amplitudes 2 then 4: the first frame gives mean 2 and m2 0; the second
        // gives delta 2, mean 3, and m2 += 2*(4-3) = 2. aggregate then reports variance 2/2 = 1.
        node.mean += delta / node.frames
        node.m2 += delta * (amplitude - node.mean)
    }

    @Synchronized
    fun clear() {
        stats.clear()
        windowEndMs = 0L
    }

    /**
     * Summarises the frames since the last call and starts a new window; null when none arrived.
     */
    @Synchronized
    fun aggregate(): CsiSnapshot? {
        if (stats.isEmpty()) return null
        val snapshot = CsiSnapshot(
            frameCount = stats.values.sumOf { it.frames },
            windowStartMs = windowStartMs,
            windowEndMs = windowEndMs,
            nodes = stats.map { (mac, node) ->
                CsiNodeSummary(
                    mac = mac,
                    nodeAddress = node.nodeAddress,
                    frameCount = node.frames,
                    meanRssi = node.rssiSum.toDouble() / node.frames,
                    subcarrierCount = node.subcarriers,
                    meanAmplitude = node.mean,
                    amplitudeVariance = node.m2 / node.frames,
                )
            },
        )
        clear()
        return snapshot
    }
}
