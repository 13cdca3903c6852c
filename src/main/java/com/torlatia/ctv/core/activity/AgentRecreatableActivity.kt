package com.torlatia.ctv.core.activity

/**
 * Optional whole-WebView recreation callback.
 * Implementors recreate their WebView; the reason defaults to "manual".
 */
interface AgentRecreatableActivity {
    /**
     * Overrides inherit this default and may not declare their own, so callers omitting the reason
     * always pass "manual".
     */
    fun recreateWebView(reason: String = "manual")
}
