package com.torlatia.ctv.fire.dpc

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.torlatia.ctv.core.device.KioskLockManager
import com.torlatia.ctv.fire.receiver.DeviceAdminReceiver

/**
 * Handles the ADMIN_POLICY_COMPLIANCE step once provisioning is complete.
 *
 * Calling setResult(RESULT_OK) tells the system provisioning succeeded.
 * If the app is device owner, LockTask kiosk mode is enabled right away.
 */
class AdminPolicyComplianceActivity : Activity() {

    companion object {
        private const val TAG = "AdminPolicyCompliance"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "ADMIN_POLICY_COMPLIANCE — provisioning complete, configuring kiosk")

        // Configure device owner policies + enable kiosk immediately.
        val adminComponent = ComponentName(this, DeviceAdminReceiver::class.java)
        val kioskManager = KioskLockManager(this, adminComponent)
        // Only a device owner may enable lock task and apply these policies. Otherwise this is
        // skipped, and provisioning is still reported as successful below.
        if (kioskManager.isDeviceOwner()) {
            kioskManager.enableKioskMode()
            kioskManager.configureDeviceOwnerPolicies()
            // Records in the app's private prefs that kiosk mode was enabled during provisioning.
            getSharedPreferences("trillboard_agent_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("kiosk_mode_enabled", true).apply()
            Log.i(TAG, "Kiosk mode auto-enabled after provisioning")
        }

        // Signal success to the provisioning flow.
        setResult(RESULT_OK)
        finish()
    }
}
