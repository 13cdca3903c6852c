/*
 * Holds one heartbeat and serializes it by reflection. toJsonValue walks each value recursively,
 * so any data class placed in a field becomes a JSON object keyed by its property names with no
 * hand-written mapping. Adding, renaming or removing a property therefore changes the JSON body
 * directly. A null drops its key inside an object but becomes JSON null inside an array.
 */
package com.torlatia.ctv.core.models

import com.torlatia.ctv.core.identity.AdvertisingIdentity
import com.torlatia.ctv.core.identity.BleDeviceObservation
import com.torlatia.ctv.core.identity.NativeSensorSnapshot
import com.torlatia.ctv.core.identity.WifiEnvironment
import com.torlatia.ctv.core.sensing.CsiSnapshot
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * One heartbeat as the service builds it. The measurement fields hold the collectors' own
 * snapshots (advertising identity, Wi-Fi environment, BLE devices, native sensors, CSI frames,
 * skip reasons); [toProtocolPayload] writes them out property by property.
 */
data class HeartbeatPayload(
    val fingerprint: String,
    val screenId: String?,
    val status: String,
    val metrics: Map<String, Any?>,
    val deviceCapabilities: DeviceCapabilityPayload,
    val advertisingId: AdvertisingIdentity? = null,
    val bssidHash: String? = null,
    val ssidHash: String? = null,
    val gatewayIpHash: String? = null,
    val wifiEnvironment: WifiEnvironment? = null,
    val bleDevices: List<BleDeviceObservation>? = null,
    val bleDeviceCount: Int? = null,
    val ambientLightLux: Float? = null,
    val barometerPressureHpa: Float? = null,
    val nativeSensors: NativeSensorSnapshot? = null,
    val wifiCsiFrames: CsiSnapshot? = null,
    val wifiCsiNodeCount: Int? = null,
    val batchedSkipReasons: Map<String, Map<String, Int>>? = null,
) {
    /**
     * The JSON body posted to the heartbeat endpoint. Null fields are left out.
     */
    fun toProtocolPayload(): JSONObject = toJsonValue(this) as JSONObject

    private companion object {
        /**
         * Maps, collections and arrays become JSON containers, enums their name, numbers that JSON
         * can't carry (NaN, infinite) null, and any other object of the app a JSON object of its
         * fields.
         */
        fun toJsonValue(value: Any?): Any? = when (value) {
            // Values JSONObject already accepts pass through; for example, a JSONObject inside
            // metrics is embedded as is. Below, NaN and infinite numbers become null because
            // JSONObject.put rejects them, so their key is dropped instead.
            null, is JSONObject, is JSONArray, is String, is Boolean -> value
            is Number -> value.takeUnless { it.toDouble().let { d -> d.isNaN() || d.isInfinite() } }
            is CharSequence -> value.toString()
            is Enum<*> -> value.name
            is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJsonValue(v)) } }
            is Iterable<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it) ?: JSONObject.NULL) } }
            else -> when {
                // Primitive arrays such as FloatArray are not Iterable, so they are read element
                // by element through java.lang.reflect.Array.
                value.javaClass.isArray -> JSONArray().apply {
                    for (i in 0 until java.lang.reflect.Array.getLength(value)) {
                        put(toJsonValue(java.lang.reflect.Array.get(value, i)) ?: JSONObject.NULL)
                    }
                }
                // Other JDK types not matched above, such as a java.util.UUID, are written as
                // their toString.
                value.javaClass.name.startsWith("java.") -> value.toString()
                else -> JSONObject().apply {
                    // Fields are gathered from the class and each superclass up to Any. Static
                    // fields, synthetic fields and names containing '$', such as property delegate
                    // fields, are skipped.
                    generateSequence<Class<*>>(value.javaClass) { it.superclass }
                        .takeWhile { it != Any::class.java }
                        .flatMap { it.declaredFields.asSequence() }
                        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && '$' !in it.name }
                        .forEach { field ->
                            field.isAccessible = true
                            // isAccessible lets private backing fields be read. Each key is the
                            // field name, which for a Kotlin property matches the property name.
                            put(field.name, toJsonValue(field.get(value)))
                        }
                }
            }
        }
    }
}
