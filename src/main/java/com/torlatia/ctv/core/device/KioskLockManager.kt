/*
 * Switches a signage app in and out of kiosk use through DevicePolicyManager. enableKioskMode and
 * configureDeviceOwnerPolicies set the lock task permission, keyguard, status bar and stay-on
 * setting. disableKioskMode undoes the first three but leaves the stay-on setting as it is. Each
 * public change checks isDeviceOwner first and runs every policy through policy, so one refusal is
 * logged and the rest still apply.
 */
package com.torlatia.ctv.core.device

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Full kiosk mode through DevicePolicyManager: lets this app run in lock task mode and applies the
 * device owner policies a signage screen needs. Every change is made only when this app is the
 * device owner; on other devices those calls do nothing, since the system would refuse them.
 */
class KioskLockManager(
    private val context: Context,
    private val adminComponent: ComponentName
) {
    private val devicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    fun isDeviceOwner(): Boolean = devicePolicyManager.isDeviceOwnerApp(context.packageName)

    fun isInLockTaskMode(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, lockTaskModeState reports LOCKED or PINNED, and both count as lock task
            // mode here.
            activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        } else {
            @Suppress("DEPRECATION")
            activityManager.isInLockTaskMode
        }

    /**
     * Allows this package to enter lock task mode. The activity still has to call startLockTask;
     * once allowed, that pins it without asking the user, so Home and Back stay blocked.
     */
    fun enableKioskMode() {
        if (!isDeviceOwner()) return
        policy("lock task packages") {
            // Only this app's own package is allowed, replacing any list set before.
            devicePolicyManager.setLockTaskPackages(adminComponent, arrayOf(context.packageName))
        }
    }

    /** Withdraws the lock task permission and lifts the keyguard and status bar policies. */
    fun disableKioskMode() {
        if (!isDeviceOwner()) return
        policy("lock task packages") {
            // An empty array removes every package from the allowed list, not just this one.
            devicePolicyManager.setLockTaskPackages(adminComponent, emptyArray())
        }
        // The keyguard and status bar policies need API 23, so on older systems only the lock task
        // list changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            policy("keyguard") { devicePolicyManager.setKeyguardDisabled(adminComponent, false) }
            policy("status bar") { devicePolicyManager.setStatusBarDisabled(adminComponent, false) }
        }
    }

    /**
     * No keyguard, no status bar, and the screen stays on while the device has power.
     */
    fun configureDeviceOwnerPolicies() {
        if (!isDeviceOwner()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            policy("keyguard") { devicePolicyManager.setKeyguardDisabled(adminComponent, true) }
            policy("status bar") { devicePolicyManager.setStatusBarDisabled(adminComponent, true) }
        }
        policy("stay on while plugged in") {
            // The three plug types combine as a bit mask: AC 1, USB 2 and wireless 4 give 7. It is
            // stored as the text "7" because global settings hold strings.
            val pluggedTypes = BatteryManager.BATTERY_PLUGGED_AC or
                BatteryManager.BATTERY_PLUGGED_USB or
                BatteryManager.BATTERY_PLUGGED_WIRELESS
            devicePolicyManager.setGlobalSetting(
                adminComponent,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                pluggedTypes.toString()
            )
        }
    }

    // One refused policy is logged and does not stop the others.
    private fun policy(name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.w(TAG, "Device owner policy '$name' failed", e)
        }
    }

    companion object {
        private const val TAG = "KioskLockManager"
    }
}
