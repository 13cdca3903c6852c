package com.torlatia.ctv.core.identity

/**
 * An available advertising id in its plain form. [source] is the id type's wire value, "gaid"
 * or "afai".
 */
data class AdvertisingIdResult(
    val id: String,
    val source: String,
    val isLimitAdTrackingEnabled: Boolean,
)
