/*
 * Reacts to device admin being enabled or disabled only by logging an info line. It holds no state
 * and changes no policy itself.
 */
package com.torlatia.ctv.fire.receiver

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * The app's device admin component. Provisioning makes it the device owner, and KioskLockManager
 * names it in every DevicePolicyManager call.
 */
class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver() {

    companion object {
        private const val TAG = "DeviceAdminReceiver"
    }

    override fun onEnabled(context: Context, intent: Intent) {
        Log.i(TAG, "Device admin enabled")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Log.i(TAG, "Device admin disabled")
    }
}
