/*
 * Sets up process-wide state when the application starts: a low-importance notification channel, a
 * tracker that remembers the foreground activity, and a crash handler. The tracker shares one weak
 * reference through the companion object, so any code can read currentActivity without holding the
 * activity alive. The crash handler records the failure in shared preferences, schedules
 * MainActivity to relaunch three seconds later, and then hands the exception to whatever handler
 * was installed before it. onTrimMemory only logs the pressure level and takes no other action.
 */
package com.torlatia.ctv.fire

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.lang.ref.WeakReference

/**
 * Application class for Fire TV Trillboard Agent.
 * Creates notification channel at startup (required for API 26+).
 */
class TrillboardAgentApplication : Application() {

    companion object {
        private const val TAG = "TrillboardApp"
        const val NOTIFICATION_CHANNEL_ID = "trillboard_agent"
        const val FOREGROUND_NOTIFICATION_ID = 1011

        // Track current activity
        private var currentActivityRef: WeakReference<Activity>? = null

        /**
         * Null when no activity is resumed, or when the tracked activity has already been garbage
         * collected.
         */
        val currentActivity: Activity?
            get() = currentActivityRef?.get()

        private val activityTracker = object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                // Each resume replaces the reference, so the most recently resumed activity wins.
                currentActivityRef = WeakReference(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                // The identity check stops a pause from an older activity from clearing the
                // reference that a newer activity has just set.
                if (currentActivityRef?.get() == activity) {
                    currentActivityRef = null
                }
            }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Registered in onCreate, which runs before any activity is created, so the tracker sees
        // the first resume.
        registerActivityLifecycleCallbacks(activityTracker)
        setupUncaughtExceptionHandler()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26 and later, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Trillboard Agent",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Maintains connection to Trillboard API for device control"
                setShowBadge(false)
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Setup uncaught exception handler with auto-restart capability
     */
    private fun setupUncaughtExceptionHandler() {
        // Captured before it is replaced, so the new handler can chain to the previous one rather
        // than calling itself.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "Uncaught exception in thread ${thread.name}", throwable)

            // Log crash to SharedPreferences for debugging
            try {
                // This is the same preferences file name as AgentConfig.SHARED_PREFS, so the crash
                // fields are kept alongside the agent's other stored values.
                val prefs = getSharedPreferences("trillboard_agent_prefs", MODE_PRIVATE)
                // commit() writes synchronously, which matters here because the process is about
                // to die and a deferred write could be lost; the stack trace is cut to its first
                // 500 characters.
                prefs.edit()
                    .putString("last_crash", "${throwable::class.simpleName}: ${throwable.message}")
                    .putLong("last_crash_time", System.currentTimeMillis())
                    .putString("last_crash_stack", throwable.stackTraceToString().take(500))
                    .commit()
            } catch (e: Exception) {
                // Ignore logging errors
            }

            // Try to restart the app after a short delay using AlarmManager
            try {
                val restartIntent = Intent().apply {
                    component = ComponentName(this@TrillboardAgentApplication, MainActivity::class.java)
                    // NEW_TASK is needed to start an activity from a non-activity context, and
                    // CLEAR_TASK relaunches it on a fresh task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }

                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    restartIntent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )

                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // RTC uses wall-clock time but does not wake the device; for a crash at time T,
                // the launch fires at T plus 3000 ms, or later if the device is asleep.
                alarmManager.set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + 3000, // Restart after 3 seconds
                    pendingIntent
                )

                Log.i(TAG, "Scheduled app restart in 3 seconds")
            } catch (e: Exception) {
                // Ignore restart scheduling errors
            }

            // Pass the exception on to the default handler
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Log memory trim events
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        val levelStr = when (level) {
            TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
            TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
            TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
            TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
            TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
            TRIM_MEMORY_MODERATE -> "MODERATE"
            TRIM_MEMORY_COMPLETE -> "COMPLETE"
            else -> "UNKNOWN($level)"
        }

        Log.w(TAG, "onTrimMemory: $levelStr")

        // Only the two running-pressure levels get an extra message; every other level is only
        // logged by the line above.
        when (level) {
            TRIM_MEMORY_RUNNING_CRITICAL -> {
                Log.e(TAG, "Critical memory pressure — letting system manage GC")
            }
            TRIM_MEMORY_RUNNING_LOW -> {
                Log.w(TAG, "Low memory pressure — letting system manage GC")
            }
        }
    }

}
