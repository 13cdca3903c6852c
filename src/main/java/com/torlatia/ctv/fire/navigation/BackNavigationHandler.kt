/*
 * Decides what a back press does by checking, in order, full kiosk, soft kiosk and web history,
 * and otherwise exits the app.
 */
package com.torlatia.ctv.fire.navigation

class BackNavigationHandler(
    private val isFullKioskActive: () -> Boolean,
    private val isSoftKioskActive: () -> Boolean,
    private val hasWebViewHistory: () -> Boolean,
    private val navigateWebViewBack: () -> Unit,
    private val exitApp: () -> Unit,
) {
    /**
     * Order matters: a kiosk check blocks the press even when web history exists, and no check
     * after the first true branch is called.
     */
    fun handleBack(): BackNavigationResult = when {
        isFullKioskActive() -> BackNavigationResult.BLOCKED_FULL_KIOSK
        isSoftKioskActive() -> BackNavigationResult.BLOCKED_SOFT_KIOSK
        hasWebViewHistory() -> {
            navigateWebViewBack()
            BackNavigationResult.NAVIGATED_WEB_HISTORY
        }
        else -> {
            exitApp()
            BackNavigationResult.EXITED_APP
        }
    }
}
