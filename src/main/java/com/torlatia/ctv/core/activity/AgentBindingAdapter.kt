package com.torlatia.ctv.core.activity

import android.view.View
import android.webkit.WebView

/**
 * Provides the extracted agent with the activity-specific views it needs.
 *
 * Each activity provides its own webView, blackoutView,
 * loadingIndicator, and optionally a touchInterceptor.
 */
interface AgentBindingAdapter {
    /**
     * Implementations return their own WebView for the agent to drive.
     */
    val webView: WebView
    val blackoutView: View
    /**
     * Nullable because an activity may have no loading indicator to show or hide.
     */
    val loadingIndicator: View?
    fun getTouchInterceptorOrNull(): View?
}
