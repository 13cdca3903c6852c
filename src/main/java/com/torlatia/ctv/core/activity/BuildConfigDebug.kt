/*
 * Reports whether the running app is marked debuggable by testing the FLAG_DEBUGGABLE bit of its
 * application info, returning false whenever that lookup throws.
 */
package com.torlatia.ctv.core.activity

import android.content.Context

/** Debug-check wrapper — checks FLAG_DEBUGGABLE of the running app. */
internal object BuildConfigDebug {
    fun isDebug(context: Context): Boolean {
        return try {
            val ai = context.packageManager.getApplicationInfo(context.packageName, 0)
            (ai.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (_: Exception) { false }
    }
}
