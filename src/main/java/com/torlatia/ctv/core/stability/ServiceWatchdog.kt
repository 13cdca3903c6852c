/*
 * Stores heartbeats as epoch-millisecond Longs in a private SharedPreferences file keyed by class
 * name, and each alarm-driven check scans every entry in that file. schedule and cancel build the
 * same PendingIntent, with request code 0 and the same receiver and action. cancel therefore finds
 * the alarm only when given the same action string. A service must write its heartbeat more often
 * than every two minutes, or a check starts it again while it is still running.
 */
package com.torlatia.ctv.core.stability

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * Restarts services that stopped without being stopped on purpose. A running service writes a
 * heartbeat under its class name; a repeating alarm fires ServiceWatchdogReceiver, and every
 * service whose heartbeat is older than one check period is started again. A service that clears
 * its heartbeat when it stops is left alone.
 */
object ServiceWatchdog {
    private const val TAG = "ServiceWatchdog"
    private const val PREFS_NAME = "service_watchdog"
    private const val CHECK_INTERVAL_MS = 2 * 60 * 1000L

    /** Schedules the repeating check; the alarm broadcasts action to ServiceWatchdogReceiver. */
    fun schedule(context: Context, action: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Inexact repeating alarms may arrive later than the interval. The first comes about one
        // interval after scheduling, and the wakeup type fires it even while the device sleeps.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + CHECK_INTERVAL_MS,
            CHECK_INTERVAL_MS,
            checkIntent(context, action)
        )
    }

    fun cancel(context: Context, action: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(checkIntent(context, action))
    }

    /** name is the service's class name, which the check starts again when it goes stale. */
    fun writeHeartbeat(context: Context, name: String) {
        // apply writes to disk asynchronously.
        prefs(context).edit().putLong(name, System.currentTimeMillis()).apply()
    }

    fun clearHeartbeat(context: Context, name: String) {
        prefs(context).edit().remove(name).apply()
    }

    /** The scheduled check, run by ServiceWatchdogReceiver. */
    internal fun check(context: Context) {
        val now = System.currentTimeMillis()
        prefs(context).all.forEach { (name, heartbeat) ->
            if (heartbeat !is Long || now - heartbeat <= CHECK_INTERVAL_MS) return@forEach
            Log.w(TAG, "$name heartbeat is ${(now - heartbeat) / 1000} s old, restarting it")
            // setClassName with a Context resolves the class name within this app's package.
            val intent = Intent().setClassName(context, name)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O, starting a service from the background goes through
                    // startForegroundService, and that service must then call startForeground
                    // promptly.
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to restart $name", e)
            }
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 or later.
     * FLAG_UPDATE_CURRENT updates an existing matching PendingIntent rather than creating a second
     * one.
     */
    private fun checkIntent(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ServiceWatchdogReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
