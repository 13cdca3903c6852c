/*
 * Registers one listener on whichever of the light and pressure sensors exist, suspends for the
 * window, then unregisters. It averages the first value of each event, separately per sensor type.
 * A missing or silent sensor leaves its reading null while the other is still averaged. Readings
 * go into synchronized lists because events arrive while the coroutine is suspended.
 */
package com.torlatia.ctv.core.identity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.Collections
import kotlinx.coroutines.delay

/**
 * Listens to the ambient light and barometer sensors for a short window and averages what they
 * report.
 */
object NativeSensorCollector {
    /**
     * Listens for [windowMs]. Without a sensor service or either sensor, the snapshot carries a
     * skip reason; sensors that stayed silent give "no_readings".
     */
    suspend fun collect(context: Context, windowMs: Long): NativeSensorSnapshot {
        val manager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return NativeSensorSnapshot(null, null, 0, windowMs, "sensor_service_unavailable")
        val sensors = listOfNotNull(
            manager.getDefaultSensor(Sensor.TYPE_LIGHT),
            manager.getDefaultSensor(Sensor.TYPE_PRESSURE),
        )
        if (sensors.isEmpty()) return NativeSensorSnapshot(null, null, 0, windowMs, "no_supported_sensors")

        // Separate lists keep each average limited to its own sensor's readings.
        val lux = Collections.synchronizedList(mutableListOf<Float>())
        val hpa = Collections.synchronizedList(mutableListOf<Float>())
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                when (event.sensor?.type) {
                    // values[0] is illuminance in lux for TYPE_LIGHT and pressure in hPa for
                    // TYPE_PRESSURE.
                    Sensor.TYPE_LIGHT -> lux += event.values[0]
                    Sensor.TYPE_PRESSURE -> hpa += event.values[0]
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        sensors.forEach { manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL) }
        // unregisterListener sits in finally so a cancelled collection does not leave the listener
        // registered.
        try {
            delay(windowMs)
        } finally {
            manager.unregisterListener(listener)
        }
        // For example, 3 light events and 2 pressure events give 5. Only a total of 0 marks
        // no_readings.
        val sampleCount = lux.size + hpa.size
        // Each average is over that sensor's events; for example, 10.0, 20.0 and 30.0 lux give
        // 20.0.
        return NativeSensorSnapshot(
            ambientLightLux = synchronized(lux) { lux.takeIf { it.isNotEmpty() }?.average()?.toFloat() },
            barometerPressureHpa = synchronized(hpa) { hpa.takeIf { it.isNotEmpty() }?.average()?.toFloat() },
            sampleCount = sampleCount,
            windowMs = windowMs,
            skipReason = if (sampleCount == 0) "no_readings" else null,
        )
    }
}
