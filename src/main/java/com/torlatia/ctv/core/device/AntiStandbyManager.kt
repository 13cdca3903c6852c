/*
 * Holds a signage screen awake in two ways. acquireWakeLock keeps a non-counted screen lock until
 * cleanup. enableAutoWake registers a screen-off receiver that briefly wakes the screen and then
 * runs the optional callback. The receiver, lock and callback are kept in fields so that cleanup
 * can undo all three. Each enable or acquire call does nothing if its part is already active.
 */
package com.torlatia.ctv.core.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.util.Log

/**
 * Keeps a signage screen from going to standby: a wake lock holds the screen on, and while
 * auto-wake is enabled, a screen-off is answered by turning the screen straight back on.
 */
@Suppress("DEPRECATION") // The screen wake lock levels are the only way to turn the screen on from a receiver.
class AntiStandbyManager(private val context: Context) {
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var wakeLock: PowerManager.WakeLock? = null
    private var screenOffReceiver: BroadcastReceiver? = null
    private var onScreenOffDetected: (() -> Unit)? = null

    /** Holds the screen on until cleanup. Calling it again while held does nothing. */
    fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
            "$TAG:keep-screen-on"
        ).apply {
            // Not reference counted, so the single release in cleanup frees the lock.
            setReferenceCounted(false)
            acquire()
        }
    }

    fun enableAutoWake() {
        if (screenOffReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != Intent.ACTION_SCREEN_OFF) return
                Log.i(TAG, "Screen off detected, waking the screen")
                wakeScreen()
                // The callback is read at each broadcast, so one set after enableAutoWake still
                // runs.
                onScreenOffDetected?.invoke()
            }
        }
        // ACTION_SCREEN_OFF reaches only receivers registered at runtime, like this one.
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        screenOffReceiver = receiver
    }

    fun disableAutoWake() {
        screenOffReceiver?.let { receiver ->
            try { context.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
        }
        screenOffReceiver = null
    }

    /** Called after each screen-off that auto-wake answered. */
    fun setOnScreenOffDetected(callback: () -> Unit) {
        onScreenOffDetected = callback
    }

    fun cleanup() {
        disableAutoWake()
        onScreenOffDetected = null
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
    }

    // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; the timeout releases this
    // lock by itself.
    private fun wakeScreen() {
        powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "$TAG:auto-wake"
        ).acquire(WAKE_DURATION_MS)
    }

    companion object {
        private const val TAG = "AntiStandbyManager"
        private const val WAKE_DURATION_MS = 10_000L
    }
}
