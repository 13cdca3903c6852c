/*
 * Decodes the JSON array string that ReceiptsSaver writes under the same key, keeping stored
 * order; a missing key yields an empty list.
 */
package com.torlatia.ctv.fire.service

import android.content.SharedPreferences
import org.json.JSONArray

class AttemptedReceiptsReader(private val receiptPrefs: SharedPreferences) {
    operator fun invoke(): List<String> {
        val array = JSONArray(receiptPrefs.getString("attempted-ordered", "[]"))
        return (0 until array.length()).map(array::getString)
    }
}
