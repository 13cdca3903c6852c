/*
 * onReceive runs the whole check synchronously on the main thread, restarting every stale service
 * before the broadcast completes.
 */
package com.torlatia.ctv.core.stability

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarm ServiceWatchdog.schedule sets and runs the watchdog check.
 */
class ServiceWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ServiceWatchdog.check(context)
    }
}
