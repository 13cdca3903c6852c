/*
 * Writes the entries as one JSON array string under the key AttemptedReceiptsReader decodes;
 * commit() writes synchronously and reports success.
 */
package com.torlatia.ctv.fire.service

import android.content.SharedPreferences
import org.json.JSONArray

class ReceiptsSaver(private val receiptPrefs: SharedPreferences) {
    operator fun invoke(entries: List<String>): Boolean =
        receiptPrefs.edit().putString("attempted-ordered", JSONArray(entries).toString()).commit()
}
