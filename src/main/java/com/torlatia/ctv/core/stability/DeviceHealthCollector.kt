package com.torlatia.ctv.core.stability

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

/**
 * Samples device health metrics using only standard public Android APIs.
 *
 * Every metric is best-effort: any failure (unsupported API level, vendor
 * quirk) is caught locally and that metric is simply omitted from the map —
 * a sample must never throw and never invent data.
 *
 * Caveats (documented per metric below):
 *  - CPU usage is approximate, process-level: it is the CPU time this app's
 *    process consumed between two consecutive sample() calls, divided by wall
 *    time and the core count. It is NOT total-system CPU. The first sample
 *    after a process restart has no prior baseline, so cpuUsage is omitted on
 *    that one sample and appears on the next.
 *  - Memory is real and whole-device (MemoryInfo).
 *  - Temperature + thermal status are real readings.
 */
class DeviceHealthCollector(private val context: Context) {

    // Previous CPU baseline (process CPU ms + wall-clock ms). -1 = no baseline yet.
    private var lastProcessCpuMs: Long = -1L
    private var lastWallClockMs: Long = -1L

    private val cpuCoreCount: Int =
        try {
            // The core count is a divisor in cpuUsagePercent, so it is held at 1 or more.
            Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        } catch (_: Exception) {
            1
        }

    /**
     * Take one sample. Returns only the metrics that could be read; keys are
     * the shared contract names ("cpuUsage", "memoryUsage", "freeMemoryMb",
     * "temperatureC", "thermalStatus"). CPU/memory/temperature are rounded to
     * 2 decimal places; freeMemoryMb is truncated to whole MiB.
     */
    fun sample(): Map<String, Any> {
        val mem = memorySnapshot()
        val cpu = sampleCpuUsagePercent()
        val temp = sampleTemperatureC()
        val thermal = sampleThermalStatus()

        return buildHealthMap(
            cpuUsage = cpu,
            memoryUsage = mem?.let { memoryUsagePercent(it.first, it.second) },
            freeMemoryMb = mem?.let { freeMemoryMb(it.first) },
            temperatureC = temp,
            thermalStatus = thermal,
        )
    }

    /** Approximate process CPU %, delta since the previous sample. */
    private fun sampleCpuUsagePercent(): Double? {
        return try {
            val nowCpuMs = android.os.Process.getElapsedCpuTime()
            // elapsedRealtime is monotonic, so wall-clock changes cannot make the wall delta
            // negative.
            val nowWallMs = SystemClock.elapsedRealtime()

            val prevCpu = lastProcessCpuMs
            val prevWall = lastWallClockMs
            // The baseline is stored before the check, so the first call only records it and
            // returns null, and every later call measures from the previous call even when that
            // delta is later rejected.
            lastProcessCpuMs = nowCpuMs
            lastWallClockMs = nowWallMs

            if (prevCpu < 0 || prevWall < 0) {
                // No baseline yet (first sample after process start).
                return null
            }
            cpuUsagePercent(nowCpuMs - prevCpu, nowWallMs - prevWall, cpuCoreCount)
        } catch (e: Exception) {
            Log.w(TAG, "CPU sample failed", e)
            null
        }
    }

    /** Returns (availMem, totalMem) in bytes, or null if unavailable. */
    private fun memorySnapshot(): Pair<Long, Long>? {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return null
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            info.availMem to info.totalMem
        } catch (e: Exception) {
            Log.w(TAG, "Memory sample failed", e)
            null
        }
    }

    /** Battery temperature in °C, from the ACTION_BATTERY_CHANGED sticky intent. */
    private fun sampleTemperatureC(): Double? {
        return try {
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // With a null receiver this only returns the current sticky broadcast and registers
            // nothing, so there is nothing to unregister.
            val intent = context.registerReceiver(null, filter) ?: return null
            // Int.MIN_VALUE as the default makes a missing extra fail the range check in
            // batteryTemperatureC instead of reading as a real temperature.
            val tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            batteryTemperatureC(tenths)
        } catch (e: Exception) {
            Log.w(TAG, "Temperature sample failed", e)
            null
        }
    }

    /** Thermal status (PowerManager.THERMAL_STATUS_*), API 29+. */
    private fun sampleThermalStatus(): Int? {
        return try {
            // currentThermalStatus exists only from API 29 (Q), so older devices omit the metric.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: return null
            pm.currentThermalStatus
        } catch (e: Exception) {
            Log.w(TAG, "Thermal status sample failed", e)
            null
        }
    }

    companion object {
        private const val TAG = "DeviceHealthCollector"

        const val KEY_CPU_USAGE = "cpuUsage"
        const val KEY_MEMORY_USAGE = "memoryUsage"
        const val KEY_FREE_MEMORY_MB = "freeMemoryMb"
        const val KEY_TEMPERATURE_C = "temperatureC"
        const val KEY_THERMAL_STATUS = "thermalStatus"

        /**
         * Pure assembly of the 5-key health map from already-sampled values
         * (null = could not be read). Kept separate from the Android sensor
         * reads so the full-map contract is unit-testable without a device.
         */
        @JvmStatic
        internal fun buildHealthMap(
            cpuUsage: Double?,
            memoryUsage: Double?,
            freeMemoryMb: Int?,
            temperatureC: Double?,
            thermalStatus: Int?,
        ): Map<String, Any> = buildMap {
            // Unreadable metrics are left out rather than stored as null, which keeps every value
            // in the map non-null.
            cpuUsage?.let { put(KEY_CPU_USAGE, it) }
            memoryUsage?.let { put(KEY_MEMORY_USAGE, it) }
            freeMemoryMb?.let { put(KEY_FREE_MEMORY_MB, it) }
            temperatureC?.let { put(KEY_TEMPERATURE_C, it) }
            thermalStatus?.let { put(KEY_THERMAL_STATUS, it) }
        }

        /**
         * Approximate process CPU utilisation (0–100) from a CPU-time delta
         * and a wall-time delta, normalised to total capacity across
         * [cores]. Pure so it can be unit-tested without a device.
         */
        @JvmStatic
        internal fun cpuUsagePercent(cpuDeltaMs: Long, wallDeltaMs: Long, cores: Int): Double? {
            // A zero wall delta (two samples in the same millisecond) would divide by zero, so it
            // yields no reading.
            if (wallDeltaMs <= 0 || cpuDeltaMs < 0 || cores <= 0) return null
            val capacityMs = wallDeltaMs.toDouble() * cores.toDouble()
            if (capacityMs <= 0.0) return null
            // Example: 500 ms of CPU over 1000 ms wall on 4 cores gives 500 / 4000 × 100 = 12.5.
            val pct = (cpuDeltaMs.toDouble() / capacityMs) * 100.0
            return round2(pct).coerceIn(0.0, 100.0)
        }

        /** Whole-device memory usage 0–100 from MemoryInfo byte counts. */
        @JvmStatic
        internal fun memoryUsagePercent(availMemBytes: Long, totalMemBytes: Long): Double? {
            if (totalMemBytes <= 0 || availMemBytes < 0) return null
            // Example: total 4096 MiB and avail 1024 MiB give (4096 − 1024) / 4096 = 75.0.
            val usedFraction = (totalMemBytes - availMemBytes).toDouble() / totalMemBytes.toDouble()
            return round2(usedFraction * 100.0).coerceIn(0.0, 100.0)
        }

        /** MemoryInfo.availMem (bytes) → whole MiB. */
        @JvmStatic
        internal fun freeMemoryMb(availMemBytes: Long): Int? {
            if (availMemBytes < 0) return null
            // Integer division truncates, so 1 610 612 735 bytes (just under 1536 MiB) reports
            // 1535.
            return (availMemBytes / (1024L * 1024L)).toInt()
        }

        /**
         * BatteryManager temperature is in tenths of a degree Celsius.
         * Returns null for out-of-range readings (the Int.MIN_VALUE sentinel,
         * a 0 or negative reading, or anything above 150 °C).
         */
        @JvmStatic
        internal fun batteryTemperatureC(tenths: Int): Double? {
            // Example: a reading of 325 tenths becomes 32.5 °C, and 1501 or above is dropped.
            if (tenths <= 0 || tenths > 1500) return null
            return round2(tenths.toDouble() / 10.0)
        }

        private fun round2(value: Double): Double {
            // NaN or infinity collapses to 0.0 so a bad ratio never reaches the map as a
            // non-finite number.
            if (value.isNaN() || value.isInfinite()) return 0.0
            return Math.round(value * 100.0) / 100.0
        }
    }
}
