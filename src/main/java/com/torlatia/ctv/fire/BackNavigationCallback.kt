package com.torlatia.ctv.fire

import android.util.Log
import androidx.activity.OnBackPressedCallback
import com.torlatia.ctv.fire.navigation.BackNavigationHandler
import com.torlatia.ctv.fire.navigation.BackNavigationResult

/**
 * Custom OnBackPressedCallback that handles back navigation according to kiosk mode settings
 */
class BackNavigationCallback(
    private val backNavigationHandler: BackNavigationHandler
) : OnBackPressedCallback(true) {

    /**
     * The callback is enabled from construction, so it takes every back press while registered.
     * BackNavigationHandler makes the decision; this method only logs the outcome.
     */
    override fun handleOnBackPressed() {
        val result = backNavigationHandler.handleBack()

        // Any result not listed here is ignored without logging.
        when (result) {
            BackNavigationResult.BLOCKED_FULL_KIOSK -> {
                Log.d("MainActivity", "Back button blocked - full kiosk mode active (Lock Task)")
            }
            BackNavigationResult.BLOCKED_SOFT_KIOSK -> {
                // Back press blocked in soft kiosk mode - no further action needed
                Log.d("MainActivity", "Back button blocked - soft kiosk mode active")
            }
            BackNavigationResult.NAVIGATED_WEB_HISTORY -> {
                // Navigation handled by WebView, nothing to do here
                Log.d("MainActivity", "Back button navigated WebView history")
            }
            BackNavigationResult.EXITED_APP -> {
                Log.i("MainActivity", "Back button exited app to Fire TV home")
            }
            else -> {
            }
        }
    }
}
