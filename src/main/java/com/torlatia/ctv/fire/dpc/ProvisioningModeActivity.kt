/*
 * Replies to the system's provisioning-mode query with a result Intent carrying the mode extra,
 * then finishes at once without showing any layout.
 */
package com.torlatia.ctv.fire.dpc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * Answers GET_PROVISIONING_MODE by returning
 * PROVISIONING_MODE_FULLY_MANAGED_DEVICE.
 */
class ProvisioningModeActivity : Activity() {

    companion object {
        private const val TAG = "ProvisioningMode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "GET_PROVISIONING_MODE intent received, returning FULLY_MANAGED_DEVICE mode")

        // FULLY_MANAGED_DEVICE is constant 1.
        val result = Intent()
        result.putExtra("android.app.extra.PROVISIONING_MODE", 1) // FULLY_MANAGED_DEVICE
        // The extra reaches the caller only because this Intent is passed as the result data
        // alongside RESULT_OK.
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}
