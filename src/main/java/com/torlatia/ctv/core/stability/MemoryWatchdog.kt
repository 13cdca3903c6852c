/*
 * Runs one coroutine in the caller's scope, with job as its only state. Each pass asks
 * ActivityManager for a MemoryInfo and picks the next wait from the result: one minute after a
 * normal reading, ten minutes after a broadcast. The broadcast goes through LocalBroadcastManager,
 * so only receivers registered in this process see it.
 */
package com.torlatia.ctv.core.stability

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Checks system memory once a minute. When the system reports memory critically low, it sends
 * clearCacheAction as a local broadcast so the activity drops its caches, then waits ten minutes
 * before checking again, so one low spell does not clear and reload over and over.
 */
class MemoryWatchdog(
    private val context: Context,
    private val clearCacheAction: String
) {
    private val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private var job: Job? = null

    /** Checks at once, then keeps checking in scope until stop or the scope's end. */
    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // For example, a low reading at minute 0 means the next check comes at minute 10.
                // A normal reading at minute 0 means the next one comes at minute 1.
                delay(if (clearCacheIfCritical()) COOLDOWN_MS else CHECK_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun clearCacheIfCritical(): Boolean {
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // lowMemory is the system's own threshold flag, not a figure computed here.
        if (!memoryInfo.lowMemory) return false
        // availMem is in bytes, and dividing by 1024*1024 gives whole megabytes: 157286400 bytes
        // logs 150 MB.
        Log.w(TAG, "Memory critically low (${memoryInfo.availMem / (1024 * 1024)} MB available), clearing caches")
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(clearCacheAction))
        return true
    }

    companion object {
        private const val TAG = "MemoryWatchdog"
        private const val CHECK_INTERVAL_MS = 60_000L
        private const val COOLDOWN_MS = 10 * 60_000L
    }
}
