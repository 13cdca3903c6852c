/*
 * Decides from normalized model, display, power and blackout state whether measurement may run,
 * and picks runtime permissions by API level.
 */
package com.torlatia.ctv.fire.measurement

import java.util.Locale

object SignageMeasurementPolicy {
    private val TARGET_MODELS = setOf("AFKLNK", "AFTSS")

    /**
     * Null becomes empty and case is folded, so " afkLnk " matches.
     */
    fun normalizedModel(model: String?): String = (model ?: "").trim().uppercase(Locale.US)

    fun isTargetModel(model: String?): Boolean = normalizedModel(model) in TARGET_MODELS

    fun shouldCollect(
        model: String?,
        displayOn: Boolean,
        powerState: String?,
        blackout: Boolean,
    ): Boolean {
        // A null or unrecognized power state allows collection; only exact lowercase off or
        // standby block it.
        val powerAllowsCollection = powerState != "off" && powerState != "standby"
        return isTargetModel(model) && displayOn && !blackout && powerAllowsCollection
    }

    fun runtimePermissions(sdkInt: Int): List<String> =
        when {
            sdkInt >= 31 ->
                listOf(
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT",
                )
            // Levels 23 to 30 request location permissions; below 23, none.
            sdkInt >= 23 ->
                listOf(
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION",
                )
            else -> emptyList()
        }
}
