package com.torlatia.ctv.core.offline

import org.json.JSONObject

// Blank values and the literal text "null" are treated as missing.
fun JSONObject.optNonBlankString(key: String): String? {
    return optString(key, "").trim().takeIf { it.isNotEmpty() && it != "null" }
}

/**
 * An absent key or JSON null returns null before optString runs. org.json would otherwise turn
 * JSON null into the text "null".
 */
fun JSONObject.optNullableString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return optString(key, "").trim().takeIf { it.isNotEmpty() && it != "null" }
}

/**
 * Zero and negative values count as missing, so a stored 0 cannot pass as a real value.
 */
fun JSONObject.optPositiveLong(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    return optLong(key, 0L).takeIf { it > 0L }
}
