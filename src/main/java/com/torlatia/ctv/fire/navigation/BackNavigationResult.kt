/*
 * One outcome per branch of the back handler's decision.
 */
package com.torlatia.ctv.fire.navigation

enum class BackNavigationResult {
    BLOCKED_FULL_KIOSK,
    BLOCKED_SOFT_KIOSK,
    NAVIGATED_WEB_HISTORY,
    EXITED_APP,
}
