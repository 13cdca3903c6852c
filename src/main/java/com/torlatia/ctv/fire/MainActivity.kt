/*
 * Hosts one full-screen WebView that loads a remote overlay page on a Fire TV device and keeps it
 * running unattended. A load goes through loadTargetUrl, which arms a page-load timeout. The
 * WebViewClient callbacks then either record success and cancel every pending recovery timer, or
 * show the error overlay and schedule a backoff retry that ends in a fresh URL load. A ten-second
 * renderer loop probes the page with JavaScript through a liveness policy shared by all instances;
 * on a hang it terminates the renderer or rebuilds the WebView, and a crashed renderer is rebuilt
 * the same way. Local broadcasts, network callbacks, screen power events and remote keys all feed
 * the same reload and recovery paths. Kiosk and lock-task state comes from shared preferences and
 * a PIN-gated settings menu.
 */
package com.torlatia.ctv.fire

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.torlatia.ctv.core.DeviceIdentity
import com.torlatia.ctv.core.ads.NativeImaAdBridge
import com.torlatia.ctv.core.bridge.NativeDeviceBridge
import com.torlatia.ctv.core.device.AntiStandbyManager
import com.torlatia.ctv.core.device.KioskLockManager
import com.torlatia.ctv.core.stability.ServiceWatchdog
import com.torlatia.ctv.fire.databinding.ActivityMainBinding
import com.torlatia.ctv.fire.measurement.SignageMeasurementPolicy
import com.torlatia.ctv.fire.navigation.BackNavigationHandler
import com.torlatia.ctv.fire.playback.NativeUploadedVideoBridge
import com.torlatia.ctv.fire.receiver.DeviceAdminReceiver
import com.torlatia.ctv.fire.service.DeviceAgentService
import com.torlatia.ctv.fire.stability.RendererLivenessPolicy
import java.net.URLEncoder

/**
 * Each recovery path ends in one of three moves of rising cost: reload the current page, load the
 * target URL again with a new boot parameter, or destroy and rebuild the WebView. Every timer runs
 * on the one main-thread Handler, and each is kept in its own nullable field so it can be removed
 * on its own.
 */
class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val TAG_WEBVIEW_JS = "WebViewJS"

        /**
         * These request codes let onRequestPermissionsResult tell the edge-AI camera and
         * microphone request apart from the measurement request.
         */
        private const val EDGE_AI_PERMISSION_REQUEST_CODE = 1407
        /**
         * Because it lives in the companion, one policy object is shared by every instance of this
         * activity in the process, and it keeps its state when the activity is recreated.
         */
        private val rendererLiveness = RendererLivenessPolicy()
        private const val SIGNAGE_MEASUREMENT_PERMISSION_REQUEST_CODE = 1408

        /**
         * The crash-count key backs rendererCrashCount. The last-crash keys are only read in this
         * class, for the diagnostics dialog.
         */
        const val PREF_RENDERER_CRASH_COUNT = "renderer_crash_count"
        const val PREF_LAST_CRASH = "last_crash"
        const val PREF_LAST_CRASH_TIME = "last_crash_time"
    }

    /**
     * Backed by shared preferences rather than a field, so the count survives process restarts.
     * Every read and write goes to prefs, and writes are applied asynchronously.
     */
    private var rendererCrashCount: Int
        get() = prefs.getInt(PREF_RENDERER_CRASH_COUNT, 0)
        set(value) { prefs.edit().putInt(PREF_RENDERER_CRASH_COUNT, value).apply() }

    private lateinit var binding: ActivityMainBinding
    private lateinit var kioskLockManager: KioskLockManager
    private lateinit var antiStandbyManager: AntiStandbyManager
    /**
     * Both are created lazily, on first use, after the activity has a context.
     */
    private val broadcastManager by lazy { LocalBroadcastManager.getInstance(this) }
    private val prefs by lazy { getSharedPreferences("trillboard_agent_prefs", MODE_PRIVATE) }

    private var webView: WebView? = null
    private var nativeDeviceBridge: NativeDeviceBridge? = null
    private var nativeImaBridge: NativeImaAdBridge? = null
    private var nativeUploadedVideoBridge: NativeUploadedVideoBridge? = null
    private var foregroundRecoveryRunnable: Runnable? = null
    /**
     * Elapsed-realtime stamp of the last clean onPageFinished. It stays 0 until the first clean
     * finish and is never reset afterwards, and the startup check relies on this.
     */
    private var lastSuccessfulPageFinishedMs = 0L

    /**
     * Counts retries that have actually run since the last clean finish. scheduleRetry reads it to
     * pick the backoff delay.
     */
    private var retryCount = 0
    /**
     * A PIN entry stays valid for 5 × 60 × 1000 = 300,000 ms.
     */
    private val PIN_SESSION_DURATION_MS = 5L * 60L * 1000L
    private var lastPinVerifiedAt: Long = 0
    /**
     * Set by the network callback on loss and cleared by the next onAvailable; that pairing is
     * what turns a reconnection into a recovery load.
     */
    private var wasOffline = false
    private var retryRunnable: Runnable? = null
    private var pageLoadTimeoutRunnable: Runnable? = null
    private var startupRecoveryRunnable: Runnable? = null
    /**
     * Set by the main-frame error callbacks and cleared at the start of each load, so
     * onPageFinished can tell an error page from a real one.
     */
    private var currentMainFrameLoadFailed = false
    /**
     * Incremented once per loadTargetUrl call and sent in the boot parameter, so two loads in the
     * same millisecond still get different URLs.
     */
    private var loadAttempt = 0
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val handler = Handler(Looper.getMainLooper())
    private var activityResumed = false
    /**
     * True only between asking the renderer to terminate and the resulting onRenderProcessGone, so
     * that a watchdog termination is not counted as a crash.
     */
    private var watchdogTerminatingRenderer = false

    /**
     * Re-posts itself every 10 seconds while the activity is resumed. onResume posts one copy
     * after removing any existing one, and onPause and onDestroy remove it.
     */
    private val rendererCheck = object : Runnable {
        override fun run() {
            val view = webView
            // The page counts as eligible only when it could really be running: activity resumed,
            // screen interactive, blackout overlay hidden, and the activity neither finishing nor
            // destroyed. The policy receives this flag on every tick.
            val canRun = activityResumed &&
                view != null &&
                (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive &&
                binding.blackoutView.visibility != View.VISIBLE &&
                !isFinishing &&
                !isDestroyed
            // From the elapsed time and the eligibility flag, the policy decides whether to send a
            // probe, recover, report suppression or do nothing.
            when (val decision = rendererLiveness.tick(SystemClock.elapsedRealtime(), canRun)) {
                is RendererLivenessPolicy.Decision.Probe -> {
                    if (view != null) {
                        try {
                            // The token's text is evaluated as the script. The reply is
                            // acknowledged only when it equals that text and the WebView has not
                            // been replaced in the meantime, so a late reply from a destroyed view
                            // cannot clear a hang on the new one.
                            view.evaluateJavascript(decision.token.toString()) {
                                if (webView === view && it == decision.token.toString()) {
                                    rendererLiveness.acknowledge(decision.token)
                                }
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Renderer probe could not run", e)
                        }
                    }
                }
                is RendererLivenessPolicy.Decision.Recover -> recoverHungRenderer()
                is RendererLivenessPolicy.Decision.Suppressed -> recordRendererWatchdog("suppressed")
                else -> Unit
            }
            // Rescheduling is skipped once onPause has cleared activityResumed, which ends the
            // loop.
            if (activityResumed) handler.postDelayed(this, 10_000L)
        }
    }

    /**
     * Backoff schedule: retry n (counting from 0) waits 5,000 × 2^min(n,5) ms, capped at 160,000.
     * That gives 5s, 10s, 20s, 40s, 80s, then 160s. From the tenth retry on, the wait is the
     * 300,000 ms cooldown.
     */
    private val maxRetryAttempts = 10
    private val baseRetryDelayMs = 5_000L
    private val maxRetryDelayMs = 160_000L
    private val cooldownDelayMs = 300_000L

    /**
     * Wall-clock time of the last cache clear under critical memory. The initial 0 lets the first
     * clear through.
     */
    private var lastCacheClearMs = 0L
    private val cacheClearCooldownMs = 5 * 60_000L

    /**
     * A load must reach a clean onPageFinished within 45s, or the timeout shows the error overlay
     * and schedules a retry. The startup check runs 15s after it is scheduled.
     */
    private val pageLoadTimeoutMs = 45_000L
    private val startupRecoveryDelayMs = 15_000L

    /**
     * 3,500 × 3,600 = 12,600,000 ms, about 3.5 hours between synthetic key presses.
     */
    private val idlePreventionIntervalMs = 3_500L * 3_600L
    private val idlePreventionRunnable = object : Runnable {
        override fun run() {
            Log.d(TAG, "Injecting synthetic input to prevent idle timeout")
            // Key code 0 is KEYCODE_UNKNOWN. The pair therefore goes through this activity's
            // dispatchKeyEvent, matches neither the menu key nor a refresh key, and falls through
            // to the default dispatch.
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 0))
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 0))
            // Re-posts itself until cancelIdlePrevention runs in onDestroy.
            handler.postDelayed(this, idlePreventionIntervalMs)
        }
    }

    /**
     * Registered through LocalBroadcastManager, so only intents sent inside this app's process
     * reach it.
     */
    private val agentBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "com.torlatia.ctv.fire.REFRESH_OVERLAY" -> reloadWebView()
                "com.torlatia.ctv.fire.MAINTENANCE_CYCLE" -> {
                    Log.i(TAG, "Received maintenance cycle broadcast")
                    // clearCache(false) drops only the in-memory cache and keeps disk files,
                    // unlike the CLEAR_CACHE action below.
                    webView?.clearCache(false)
                }
                "com.torlatia.ctv.fire.CLEAR_CACHE" -> {
                    Log.i(TAG, "Received CLEAR_CACHE broadcast")
                    webView?.clearCache(true)
                    webView?.clearHistory()
                    // Cache and history are cleared before the reload, so the reload fetches fresh
                    // content.
                    reloadWebView()
                }
                "com.torlatia.ctv.fire.BLACKOUT_OVERLAY" -> {
                    val enabled = intent.getBooleanExtra("enabled", false)
                    binding.blackoutView.visibility = if (enabled) android.view.View.VISIBLE else android.view.View.GONE
                    // Liveness checks are suspended on every toggle, whichever way it goes.
                    rendererLiveness.suspendChecks()
                }
                "com.torlatia.ctv.EDGE_AI_PERMISSION_PROMPT" -> {
                    // Both extras default to true, so a prompt with no extras asks for both camera
                    // and microphone.
                    val needsCamera = intent.getBooleanExtra("needsCamera", true)
                    val needsMicrophone = intent.getBooleanExtra("needsMicrophone", true)
                    requestEdgeAiPermissionsIfNeeded(needsCamera, needsMicrophone)
                }
                "com.torlatia.ctv.fire.KIOSK_CONTROL" -> {
                    val enabled = intent.getBooleanExtra("enabled", false)
                    // Only mode "full" on a device-owner device acts here. Any other mode,
                    // including the "soft" default, is ignored by this receiver.
                    val mode = intent.getStringExtra("mode") ?: "soft"
                    if (mode == "full" && kioskLockManager.isDeviceOwner()) {
                        try {
                            if (enabled) startLockTask() else stopLockTask()
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to toggle lock task via broadcast", e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the "recovery" outcome increments the stored counter. Any other outcome just updates
     * the last outcome and its timestamp.
     */
    private fun recordRendererWatchdog(outcome: String) {
        val recoveries = prefs.getInt("renderer_watchdog_recoveries", 0)
        prefs.edit()
            .putInt("renderer_watchdog_recoveries", recoveries + if (outcome == "recovery") 1 else 0)
            .putString("renderer_watchdog_last_outcome", outcome)
            .putLong("renderer_watchdog_last_time", System.currentTimeMillis())
            .apply()
        Log.w(TAG, "Renderer watchdog: $outcome; JS reply absent for 30s; model=${Build.MODEL}")
    }

    // Prefers terminating the hung renderer; falls back to rebuilding the WebView.
    private fun recoverHungRenderer() {
        // The recovery is recorded before anything else, so the counter grows even when there is
        // no WebView to recover.
        recordRendererWatchdog("recovery")
        cancelRetry()
        cancelStartupRecovery()
        nativeUploadedVideoBridge?.stop()
        val wv = webView ?: return
        try {
            // Termination needs both renderer-access features. If they are missing, or getting or
            // terminating the process throws or returns false, the code falls through to
            // recreating the WebView.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_RENDERER) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_TERMINATE)
            ) {
                // Set before terminate, so that onRenderProcessGone, which then performs the
                // rebuild, sees a watchdog termination rather than a crash.
                watchdogTerminatingRenderer = true
                val renderProcess = WebViewCompat.getWebViewRenderProcess(wv)
                // A successful terminate returns here, and onRenderProcessGone recreates the
                // WebView later.
                if (renderProcess != null && renderProcess.terminate()) return
            }
        } catch (e: Exception) {
            Log.w(TAG, "Renderer termination unavailable; recreating WebView", e)
        }
        // Cleared on the fallback path so that a later genuine crash is still counted.
        watchdogTerminatingRenderer = false
        recreateWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        kioskLockManager = KioskLockManager(this, ComponentName(this, DeviceAdminReceiver::class.java))
        antiStandbyManager = AntiStandbyManager(this)
        webView = binding.trillboardWebView
        nativeUploadedVideoBridge = NativeUploadedVideoBridge(this, binding.nativeUploadedVideoPlayer)
        
        // setupWebView starts the first load. Startup recovery is scheduled last, so its 15s
        // window starts after the rest of setup.
        setupBackNavigation()
        setupWebView()
        requestSignageMeasurementPermissionsIfNeeded()
        startAgentService()
        // The same action string cancels this schedule in exitToFireTvHome.
        ServiceWatchdog.schedule(this, "com.torlatia.ctv.fire.WATCHDOG_CHECK")
        registerAgentReceiver()
        registerNetworkCallback()
        scheduleIdlePrevention()
        setupAntiStandby()
        registerScreenPowerReceiver()
        startKioskModeIfEnabled()
        scheduleStartupRecovery()
    }

    private var screenPowerReceiver: BroadcastReceiver? = null

    private fun registerScreenPowerReceiver() {
        // Guards against registering a second receiver.
        if (screenPowerReceiver != null) return
        screenPowerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val state = when (intent.action) {
                    Intent.ACTION_SCREEN_ON -> "on"
                    Intent.ACTION_SCREEN_OFF -> "off"
                    else -> return
                }
                // Every screen on or off suspends liveness checks. The new state is passed to the
                // page only if the page defines the handler function.
                rendererLiveness.suspendChecks()
                val view = webView ?: return
                // Posted to the view so the script runs on the UI thread after the broadcast
                // callback returns. A failure only gets a log line.
                view.post {
                    try {
                        view.evaluateJavascript(
                            "window.__TorlatiaOnPowerStateChange && window.__TorlatiaOnPowerStateChange('$state')",
                            null
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to push power state '$state' to WebView: ${e.message}")
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        registerReceiver(screenPowerReceiver, filter)
    }

    private fun startKioskModeIfEnabled() {
        // Full kiosk starts only on a device-owner device with kiosk_mode_enabled set; otherwise
        // this does nothing.
        if (!kioskLockManager.isDeviceOwner()) return
        val kioskEnabled = prefs.getBoolean("kiosk_mode_enabled", false)
        if (kioskEnabled) {
            Log.i(TAG, "Device Owner detected — enabling full kiosk mode")
            kioskLockManager.enableKioskMode()
            kioskLockManager.configureDeviceOwnerPolicies()
            try {
                startLockTask()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start lock task", e)
            }
        }
    }

    private fun isSoftKioskEnabled(): Boolean {
        return prefs.getBoolean("soft_kiosk_enabled", false)
    }

    private fun startAgentService() {
        val intent = Intent(this, DeviceAgentService::class.java)
        // Started as a foreground service, which on Android 8 and later must call startForeground
        // soon after starting.
        ContextCompat.startForegroundService(this, intent)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val wv = webView ?: return

        // When the native uploaded-video player is available, the WebView background is made
        // transparent so content drawn behind it can show through.
        if (nativeUploadedVideoBridge?.isAvailable() == true) {
            wv.setBackgroundColor(Color.TRANSPARENT)
        }

        wv.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            // Media may start without a user gesture, which lets the page autoplay.
            mediaPlaybackRequiresUserGesture = false
            // Compatibility mode lets some insecure subresources load on an HTTPS page.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(false)
            allowFileAccess = false
        }

        wv.setFocusable(false)
        wv.setFocusableInTouchMode(false)

        // Keep the renderer at important priority, also while not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wv.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT,
                false
            )
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                val title = view?.title
                // onPageFinished also fires for error pages. Failure is therefore detected from
                // the flag set by the error callbacks, or from the title of WebView's built-in
                // error page.
                val fetchOrRendererError = currentMainFrameLoadFailed ||
                    title?.contains("Web page not available", ignoreCase = true) == true
                if (fetchOrRendererError) {
                    Log.w(TAG, "WebView finished on an error page — keeping startup recovery active")
                    binding.loadingOverlay.visibility = View.GONE
                    showErrorOverlay()
                    // On this path the page-load timeout and startup recovery stay armed.
                    scheduleRetry()
                    return
                }

                binding.loadingOverlay.visibility = View.GONE
                hideErrorOverlay()
                // Records the success time that the startup check reads, resets the backoff, and
                // cancels all three pending recovery timers.
                lastSuccessfulPageFinishedMs = SystemClock.elapsedRealtime()
                retryCount = 0
                cancelRetry()
                cancelPageLoadTimeout()
                cancelStartupRecovery()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures trigger recovery. Failed subresources such as images or
                // scripts are ignored.
                if (request?.isForMainFrame == true) {
                    currentMainFrameLoadFailed = true
                    Log.e(TAG, "WebView error: ${error?.errorCode} - ${error?.description}")
                    showErrorOverlay()
                    scheduleRetry()
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame == true) {
                    currentMainFrameLoadFailed = true
                    // The query is cleared before logging, so the fingerprint, token and other URL
                    // parameters are not written to the log.
                    Log.e(TAG, "WebView HTTP error: ${errorResponse?.statusCode} for ${request.url?.buildUpon()?.clearQuery()?.build()}")
                    showErrorOverlay()
                    scheduleRetry()
                }
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                val didCrash = detail?.didCrash()
                val priority = detail?.rendererPriorityAtExit()
                Log.e(TAG, "WebView renderer process gone! crashed=$didCrash, priority=$priority")
                // Only the current WebView is rebuilt. A notification for a view that was already
                // replaced is ignored.
                if (view === webView) {
                    // Count crashes, but not terminations started by the renderer watchdog
                    if (!watchdogTerminatingRenderer) {
                        rendererCrashCount += 1
                    }
                    watchdogTerminatingRenderer = false
                    recreateWebView()
                }
                // Returning true tells WebView that the app handled the loss, so the app process
                // is not killed along with the renderer.
                return true
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Hides the loading overlay at 100% progress, possibly before onPageFinished,
                // without cancelling any timer.
                if (newProgress == 100) binding.loadingOverlay.visibility = View.GONE
            }

            // WebView console JS output to Logcat
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage != null) {
                    // The source URL's query is dropped, and the log level follows the console
                    // message level.
                    val msg = "$TAG_WEBVIEW_JS [${consoleMessage.sourceId()?.substringBefore('?')}:${consoleMessage.lineNumber()}] ${consoleMessage.message()}"
                    when (consoleMessage.messageLevel()) {
                        ConsoleMessage.MessageLevel.ERROR -> Log.e(TAG_WEBVIEW_JS, msg)
                        ConsoleMessage.MessageLevel.WARNING -> Log.w(TAG_WEBVIEW_JS, msg)
                        else -> Log.d(TAG_WEBVIEW_JS, msg)
                    }
                }
                // Returning true stops WebView from logging the message a second time.
                return true
            }
        }

        // The bridges are attached to every new WebView. The ad bridge is created only once, may
        // be null, and is just re-attached after a rebuild. The load starts last, after every
        // bridge is in place.
        nativeDeviceBridge = NativeDeviceBridge.attach(wv, this, null)
        nativeUploadedVideoBridge?.attachToWebView(wv)
        if (nativeImaBridge == null) {
            nativeImaBridge = NativeImaAdBridge.createIfTelevision(
                this,
                binding.root,
                binding.webViewContainer,
                BuildConfig.VERSION_NAME
            )
        }
        nativeImaBridge?.attachToWebView(wv)
        loadTargetUrl()
    }

    /**
     * Uses the flags overload on Android 13 and later and the deprecated int overload below that.
     * A time of 0 or any exception yields null, and the URL parameter is then left out.
     */
    private fun nativeFirstInstallTimeMs(): Long? = try {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        info.firstInstallTime.takeIf { it > 0L }
    } catch (e: Exception) {
        Log.w(TAG, "Unable to read native first install time", e)
        null
    }

    /**
     * Each call yields a new URL: the session id comes from ephemeralSessionId, and the boot
     * parameter joins elapsed time with the attempt counter. For example, the third load gives
     * boot=8340000-3.
     */
    private fun loadTargetUrl() {
        val fingerprint = DeviceIdentity.stableFingerprint(this, "trillboard_agent_prefs", true)
        val sessionId = DeviceIdentity.ephemeralSessionId()
        val token = getSharedPreferences("trillboard_agent_prefs", MODE_PRIVATE).getString("device_token", null)
        // A missing or empty token leaves the parameter out; otherwise the token is URL-encoded as
        // UTF-8.
        val tokenParam = if (token.isNullOrEmpty()) "" else "&device_token=${URLEncoder.encode(token, "UTF-8")}"
        val nativeFirstInstallParam = nativeFirstInstallTimeMs()?.let {
            "&native_first_install_time_ms=$it"
        } ?: ""
        loadAttempt += 1
        val bootAttemptParam = "&boot=${SystemClock.elapsedRealtime()}-$loadAttempt"
        // Only the token is URL-encoded. The fingerprint and session id are inserted exactly as
        // returned.
        val url = "${getString(R.string.overlay_url)}?fingerprint=$fingerprint&session=$sessionId&ctv=1&platform=firetv&nosw=1&strict_install=1$nativeFirstInstallParam$tokenParam$bootAttemptParam"
        // Reset before loading, so errors from an earlier attempt cannot mark this one as failed.
        // The loading overlay and the 45s timeout are armed before loadUrl.
        currentMainFrameLoadFailed = false
        binding.loadingOverlay.visibility = View.VISIBLE
        startPageLoadTimeout()
        webView?.loadUrl(url)
    }

    private fun requestEdgeAiPermissionsIfNeeded(
        needsCamera: Boolean = true,
        needsMicrophone: Boolean = true
    ) {
        val required = mutableListOf<String>()
        if (needsCamera) required += Manifest.permission.CAMERA
        if (needsMicrophone) required += Manifest.permission.RECORD_AUDIO
        // With both flags false there is nothing to request.
        if (required.isEmpty()) return

        // Only permissions not yet granted are requested. If all are granted, no dialog appears.
        val missing = required.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), EDGE_AI_PERMISSION_REQUEST_CODE)
        }
    }

    private fun requestSignageMeasurementPermissionsIfNeeded() {
        // Only device models targeted by the measurement policy are asked, and the permission list
        // depends on the SDK level.
        if (!SignageMeasurementPolicy.isTargetModel(Build.MODEL)) return
        val missing = SignageMeasurementPolicy.runtimePermissions(Build.VERSION.SDK_INT).filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            Log.i(TAG, "Requesting Signage Stick measurement permissions: ${missing.joinToString()}")
            requestPermissions(
                missing.toTypedArray(),
                SIGNAGE_MEASUREMENT_PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * reload() repeats the current URL, keeping its old boot parameter, unlike recoverWebView,
     * which builds a new one.
     */
    private fun reloadWebView() {
        currentMainFrameLoadFailed = false
        binding.loadingOverlay.visibility = View.VISIBLE
        startPageLoadTimeout()
        webView?.reload()
    }

    // Recovers with a fresh URL load, the same path as app startup.
    private fun recoverWebView(reason: String) {
        // A pending retry is cancelled, but retryCount is not reset, so the next failure continues
        // the backoff where it stopped.
        Log.i(TAG, "Recovering WebView via fresh load: $reason")
        hideErrorOverlay()
        cancelRetry()
        loadTargetUrl()
    }

    /**
     * Liveness checks and all pending recovery timers are stopped first, so none of them acts on
     * the WebView being destroyed. The new view fills the container, and setupWebView configures
     * it and starts a load.
     */
    private fun recreateWebView() {
        rendererLiveness.suspendChecks()
        cancelRetry()
        cancelStartupRecovery()
        cancelPageLoadTimeout()
        val container = binding.webViewContainer
        // The old view is removed from the container before destroy().
        webView?.let { container.removeView(it); it.destroy() }
        val newWv = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setKeepScreenOn(true)
        }
        container.addView(newWv)
        webView = newWv
        setupWebView()
    }

    private fun showErrorOverlay() { binding.errorOverlay.visibility = View.VISIBLE }
    private fun hideErrorOverlay() { binding.errorOverlay.visibility = View.GONE }

    private fun scheduleRetry() {
        cancelRetry()
        // Example: retryCount 3 gives 5,000 × 8 = 40,000 ms, retryCount 7 gives 5,000 × 32 =
        // 160,000 ms, and retryCount 10 gives the 300,000 ms cooldown.
        val delay = if (retryCount >= maxRetryAttempts) {
            cooldownDelayMs
        } else {
            (baseRetryDelayMs * (1L shl retryCount.coerceAtMost(5))).coerceAtMost(maxRetryDelayMs)
        }
        Log.i(TAG, "Scheduling retry #${retryCount + 1} in ${delay}ms")
        // The counter advances only when a retry actually runs, so several failures before it runs
        // share one delay. After the cooldown retry the count passes 10 and wraps to 0, restarting
        // at 5s.
        retryRunnable = Runnable {
            retryCount++
            if (retryCount > maxRetryAttempts) retryCount = 0
            recoverWebView("retry")
        }
        // Each call replaces any pending retry, so at most one retry is queued.
        handler.postDelayed(retryRunnable!!, delay)
    }

    private fun cancelRetry() { retryRunnable?.let { handler.removeCallbacks(it) }; retryRunnable = null }

    /**
     * Restarted on every load or reload. It fires unless a clean finish, a rebuild or onDestroy
     * cancels it.
     */
    private fun startPageLoadTimeout() {
        cancelPageLoadTimeout()
        pageLoadTimeoutRunnable = Runnable {
            Log.w(TAG, "Page load timeout (${pageLoadTimeoutMs}ms) - forcing WebView recovery")
            showErrorOverlay()
            scheduleRetry()
        }
        handler.postDelayed(pageLoadTimeoutRunnable!!, pageLoadTimeoutMs)
    }

    private fun cancelPageLoadTimeout() {
        pageLoadTimeoutRunnable?.let { handler.removeCallbacks(it) }
        pageLoadTimeoutRunnable = null
    }

    // Forces a fresh load unless the page has finished cleanly within the startup delay.
    private fun scheduleStartupRecovery() {
        startupRecoveryRunnable?.let { handler.removeCallbacks(it) }
        startupRecoveryRunnable = Runnable {
            // Settled means some load has finished cleanly, neither overlay is showing, and the
            // title is not the error page. Because lastSuccessfulPageFinishedMs is never reset, on
            // later resumes the check depends only on the overlays and the title.
            val pageSettled = lastSuccessfulPageFinishedMs != 0L &&
                binding.errorOverlay.visibility != View.VISIBLE &&
                binding.loadingOverlay.visibility != View.VISIBLE &&
                webView?.title?.contains("Web page not available", ignoreCase = true) != true
            if (pageSettled) return@Runnable
            Log.w(TAG, "Startup WebView did not settle — forcing same recovery as remote OK refresh")
            recoverWebView("startup-watchdog")
        }
        // Called from onCreate and from every onResume; each call replaces the earlier runnable.
        handler.postDelayed(startupRecoveryRunnable!!, startupRecoveryDelayMs)
    }

    private fun cancelStartupRecovery() {
        startupRecoveryRunnable?.let { handler.removeCallbacks(it) }
        startupRecoveryRunnable = null
    }

    private fun registerNetworkCallback() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // ConnectivityManager delivers these callbacks off the main thread, so UI and WebView work
        // is posted to the handler.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Only an availability that follows a recorded loss triggers recovery. The first
                // onAvailable after registration does nothing.
                if (wasOffline) {
                    Log.i(TAG, "Network restored — reloading WebView")
                    wasOffline = false
                    handler.post {
                        hideErrorOverlay()
                        cancelRetry()
                        // Backoff starts again from zero after a reconnection.
                        retryCount = 0
                        recoverWebView("network-restored")
                    }
                }
            }

            override fun onLost(network: Network) {
                // Another network that is still up keeps the page online.
                if (connectivityManager.activeNetwork.let { it != null && it != network }) return
                Log.w(TAG, "Network lost")
                wasOffline = true
                handler.post { showErrorOverlay() }
            }
        }
        networkCallback = callback
        // Only networks with the internet capability are tracked.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // An unregister error is logged, and the field is cleared either way.
            try { cm.unregisterNetworkCallback(it) } catch (e: Exception) { Log.w(TAG, "Failed to unregister network callback", e) }
        }
        networkCallback = null
    }

    private fun scheduleIdlePrevention() {
        // The first synthetic key press comes one full interval after onCreate.
        handler.postDelayed(idlePreventionRunnable, idlePreventionIntervalMs)
    }

    private fun cancelIdlePrevention() {
        handler.removeCallbacks(idlePreventionRunnable)
    }

    private fun registerAgentReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.torlatia.ctv.fire.REFRESH_OVERLAY")
            addAction("com.torlatia.ctv.fire.BLACKOUT_OVERLAY")
            addAction("com.torlatia.ctv.fire.CLEAR_CACHE")
            addAction("com.torlatia.ctv.fire.MAINTENANCE_CYCLE")
            addAction("com.torlatia.ctv.EDGE_AI_PERMISSION_PROMPT")
            addAction("com.torlatia.ctv.fire.KIOSK_CONTROL")
        }
        broadcastManager.registerReceiver(agentBroadcastReceiver, filter)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        when (level) {
            // Only RUNNING_CRITICAL acts. RUNNING_LOW is only logged, and other levels are
            // ignored.
            TRIM_MEMORY_RUNNING_CRITICAL -> {
                nativeUploadedVideoBridge?.onTrimMemoryCritical()
                val now = System.currentTimeMillis()
                // The native video bridge is told on every critical call. The cache is cleared at
                // most once per 300,000 ms of wall-clock time.
                if (now - lastCacheClearMs >= cacheClearCooldownMs) {
                    Log.e(TAG, "onTrimMemory: RUNNING_CRITICAL - clearing WebView cache")
                    webView?.clearCache(true)
                    lastCacheClearMs = now
                } else {
                    Log.w(TAG, "onTrimMemory: RUNNING_CRITICAL - cooldown active")
                }
            }
            TRIM_MEMORY_RUNNING_LOW -> Log.w(TAG, "onTrimMemory: RUNNING_LOW - monitoring")
        }
    }

    private fun setupAntiStandby() {
        // The wake lock is always taken. Auto-wake and its screen-off hook depend on
        // auto_wake_enabled, which defaults to true.
        antiStandbyManager.acquireWakeLock()
        if (prefs.getBoolean("auto_wake_enabled", true)) {
            antiStandbyManager.enableAutoWake()
            antiStandbyManager.setOnScreenOffDetected {
                Log.d(TAG, "Screen-off detected via receiver")
            }
        }
    }

    /**
     * Re-enters lock task only on a device-owner device with full kiosk enabled and not already in
     * lock task mode.
     */
    private fun ensureLockTaskIfNeeded() {
        if (kioskLockManager.isDeviceOwner() && !kioskLockManager.isInLockTaskMode()) {
            val kioskEnabled = prefs.getBoolean("kiosk_mode_enabled", false)
            if (kioskEnabled) {
                try {
                    startLockTask()
                    Log.i(TAG, "Lock Task re-entered")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to re-enter Lock Task", e)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent. The SINGLE_TOP relaunch from
        // onPause can arrive here, so lock task is checked again.
        setIntent(intent)
        ensureLockTaskIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // resumeTimers resumes JavaScript timers for every WebView in the process, not just this
        // one.
        webView?.onResume()
        webView?.resumeTimers()
        nativeImaBridge?.onHostResume()
        activityResumed = true
        // Checks are suspended and the loop is restarted from a single posted copy, so resuming
        // twice never runs two loops.
        rendererLiveness.suspendChecks()
        handler.removeCallbacks(rendererCheck)
        handler.post(rendererCheck)
        scheduleStartupRecovery()
        // Returning to the foreground cancels the kiosk relaunch that onPause may have scheduled.
        foregroundRecoveryRunnable?.let { handler.removeCallbacks(it) }
        foregroundRecoveryRunnable = null
        ensureLockTaskIfNeeded()
    }

    override fun onPause() {
        // The flag is cleared and the loop removed before the WebView is paused, so no probe is
        // sent to a paused page.
        activityResumed = false
        handler.removeCallbacks(rendererCheck)
        rendererLiveness.suspendChecks()
        webView?.onPause()
        nativeImaBridge?.onHostPause()
        super.onPause()
        
        // With soft or full kiosk on, the activity relaunches itself 500 ms after pausing, unless
        // onResume runs first and cancels the relaunch.
        if (isSoftKioskEnabled() || prefs.getBoolean("kiosk_mode_enabled", false)) {
            foregroundRecoveryRunnable = Runnable {
                Log.w(TAG, "Kiosk active but app lost foreground — recovering")
                val intent = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            }
            handler.postDelayed(foregroundRecoveryRunnable!!, 500)
        }
    }

    override fun onStop() {
        super.onStop()
        // Re-enter Lock Task if it was exited unexpectedly
        if (kioskLockManager.isDeviceOwner() && prefs.getBoolean("kiosk_mode_enabled", false)) {
            // Attempted only on a device-owner device with full kiosk enabled and lock task not
            // active. Failures are logged.
            if (!kioskLockManager.isInLockTaskMode()) {
                try { startLockTask() } catch (e: Exception) {
                    Log.w(TAG, "Failed to re-enter lock task in onStop", e)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == EDGE_AI_PERMISSION_REQUEST_CODE) {
            // zip pairs each permission with its result by position, and the map records whether
            // each one was granted.
            val result = permissions.zip(grantResults.toTypedArray()).associate { (permission, grant) ->
                permission to (grant == PackageManager.PERMISSION_GRANTED)
            }
            Log.i(TAG, "Edge AI permission result: $result")
        }
        if (requestCode == SIGNAGE_MEASUREMENT_PERMISSION_REQUEST_CODE) {
            val result = permissions.zip(grantResults.toTypedArray()).associate { (permission, grant) ->
                permission to (grant == PackageManager.PERMISSION_GRANTED)
            }
            Log.i(TAG, "Signage Stick measurement permission result: $result")
        }
    }

    override fun onDestroy() {
        // The renderer loop stops first. Then receivers and the network callback are unregistered
        // and every handler runnable is removed, before the bridges are released and the WebView
        // is destroyed.
        activityResumed = false
        handler.removeCallbacks(rendererCheck)
        rendererLiveness.suspendChecks()
        broadcastManager.unregisterReceiver(agentBroadcastReceiver)
        unregisterNetworkCallback()
        screenPowerReceiver?.let {
            // Unregistering a receiver that is no longer registered throws
            // IllegalArgumentException, which is ignored.
            try { unregisterReceiver(it) } catch (_: IllegalArgumentException) {}
        }
        screenPowerReceiver = null
        cancelRetry()
        cancelPageLoadTimeout()
        cancelStartupRecovery()
        cancelIdlePrevention()
        foregroundRecoveryRunnable?.let { handler.removeCallbacks(it) }
        antiStandbyManager.cleanup()
        nativeUploadedVideoBridge?.release()
        nativeImaBridge?.release()
        nativeUploadedVideoBridge = null
        nativeImaBridge = null
        webView?.destroy()
        super.onDestroy()
    }

    private fun setupBackNavigation() {
        // The handler receives lambdas, so lock task, soft kiosk and the WebView's back history
        // are read when back is pressed, not when the handler is built.
        val backHandler = BackNavigationHandler(
            { kioskLockManager.isInLockTaskMode() },
            { isSoftKioskEnabled() },
            { webView?.canGoBack() == true },
            { webView?.goBack() },
            { exitToFireTvHome() }
        )
        onBackPressedDispatcher.addCallback(this, BackNavigationCallback(backHandler))
    }

    private fun exitToFireTvHome() {
        // Cancels the watchdog schedule made in onCreate and stops the agent service before
        // finishing and removing the task.
        ServiceWatchdog.cancel(this, "com.torlatia.ctv.fire.WATCHDOG_CHECK")
        stopService(Intent(this, DeviceAgentService::class.java))
        finishAndRemoveTask()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "onKeyDown: keyCode=$keyCode, keyName=${KeyEvent.keyCodeToString(keyCode)}")
        // Menu opens the PIN-gated settings, and refresh keys start a fresh URL load. Both events
        // are consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showPinDialog { correct ->
                if (correct) showSettingsDialog()
                else Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        if (isRefreshKey(keyCode)) {
            performRefresh()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        Log.d(TAG, "dispatchKeyEvent: action=${event.action}, keyCode=${event.keyCode}, keyName=${KeyEvent.keyCodeToString(event.keyCode)}")
        // Handled on ACTION_DOWN only. Returning true consumes the event before the WebView or
        // onKeyDown sees it, while the matching ACTION_UP goes on to super.dispatchKeyEvent.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_MENU) {
            showPinDialog { correct ->
                if (correct) showSettingsDialog()
                else Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && isRefreshKey(event.keyCode)) {
            performRefresh()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun isRefreshKey(keyCode: Int): Boolean {
        // On a D-pad remote the center select button sends DPAD_CENTER, so pressing select
        // triggers a refresh.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
               keyCode == KeyEvent.KEYCODE_ENTER ||
               keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
    }

    private fun performRefresh() {
        Log.i(TAG, "Performing WebView refresh")
        Toast.makeText(this, "Refreshing...", Toast.LENGTH_SHORT).show()
        // Uses the fresh-load path, so a refresh gets a new boot parameter and hides the error
        // overlay.
        recoverWebView("remote-refresh")
    }

    private fun showPinDialog(onResult: (Boolean) -> Unit) {
        // Within 5 minutes of a correct entry the dialog is skipped and the result is true. With
        // the initial 0, the first request always asks.
        if (System.currentTimeMillis() - lastPinVerifiedAt < PIN_SESSION_DURATION_MS) {
            onResult(true)
            return
        }
        // The entry is compared with the stored PIN, or with a built-in default when none is
        // saved.
        val correctPin = prefs.getString("kiosk_pin", "0000")
        val input = EditText(this)
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.hint = "Enter 4-digit PIN"

        AlertDialog.Builder(this)
            .setTitle("Enter PIN")
            .setMessage("Enter the kiosk PIN to access settings")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                val entered = input.text.toString()
                val accepted = entered == correctPin
                // Only a correct entry starts the 5-minute session. Cancel reports false, so
                // callers here show the incorrect-PIN toast in that case too.
                if (accepted) lastPinVerifiedAt = System.currentTimeMillis()
                onResult(accepted)
            }
            .setNegativeButton("Cancel") { _, _ -> onResult(false) }
            .show()
    }

    private fun showSettingsDialog() {
        val isSoftKioskEnabled = isSoftKioskEnabled()
        val isDeviceOwner = kioskLockManager.isDeviceOwner()
        val kioskEnabled = prefs.getBoolean("kiosk_mode_enabled", false)

        val options = mutableListOf<String>()

        // Full kiosk toggles appear only on device-owner devices, labeled according to the current
        // kiosk_mode_enabled.
        if (isDeviceOwner) {
            if (kioskEnabled) {
                options.add("Disable Full Kiosk Mode")
            } else {
                options.add("Enable Full Kiosk Mode")
            }
        }

        // Always show soft kiosk toggle
        if (isSoftKioskEnabled) {
            options.add("Disable Soft Kiosk Mode")
        } else {
            options.add("Enable Soft Kiosk Mode")
        }

        options.add("Change PIN")
        options.add("Toggle Auto-Wake")
        options.add("Refresh Screen")
        options.add("Show Diagnostics")
        options.add("Exit App")
        options.add("Cancel")

        // The choice is matched by label text, so every label added above must equal a branch
        // string exactly; "Cancel" has no branch and only closes the list. "Refresh Screen"
        // reloads the current URL, unlike the remote key. "Exit App" calls finishAffinity without
        // stopping the agent service or cancelling the watchdog.
        AlertDialog.Builder(this)
            .setTitle("Marquee Settings")
            .setItems(options.toTypedArray()) { _, which ->
                when (options[which]) {
                "Toggle Auto-Wake" -> {
                    // The stored flag is flipped first, and the manager is then told the new
                    // state.
                    val current = prefs.getBoolean("auto_wake_enabled", true)
                    prefs.edit().putBoolean("auto_wake_enabled", !current).apply()
                    if (!current) { antiStandbyManager.enableAutoWake() } else { antiStandbyManager.disableAutoWake() }
                    Toast.makeText(this, "Auto-wake ${if (!current) "enabled" else "disabled"}", Toast.LENGTH_SHORT).show()
                }
                "Refresh Screen" -> reloadWebView()
                "Change PIN" -> showChangePinDialog()
                "Show Diagnostics" -> showDiagnosticsDialog()
                "Enable Soft Kiosk Mode" -> {
                    // Soft kiosk only stores the flag, which onPause and the back handler read.
                    prefs.edit().putBoolean("soft_kiosk_enabled", true).apply()
                    Toast.makeText(this, "Soft kiosk mode enabled\n(Note: Home button still works on Fire TV)", Toast.LENGTH_LONG).show()
                }
                "Disable Soft Kiosk Mode" -> {
                    prefs.edit().putBoolean("soft_kiosk_enabled", false).apply()
                    Toast.makeText(this, "Soft kiosk mode disabled", Toast.LENGTH_SHORT).show()
                }
                "Enable Full Kiosk Mode" -> {
                    // Stored first, so that onStop, onResume and onNewIntent re-enter lock task if
                    // it ends unexpectedly.
                    prefs.edit().putBoolean("kiosk_mode_enabled", true).apply()
                    kioskLockManager.enableKioskMode()
                    kioskLockManager.configureDeviceOwnerPolicies()
                    try {
                        startLockTask()
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start lock task from settings", e)
                    }
                    Toast.makeText(this, "Full kiosk mode enabled\n(Home + Back buttons blocked)", Toast.LENGTH_LONG).show()
                }
                "Disable Full Kiosk Mode" -> {
                    prefs.edit().putBoolean("kiosk_mode_enabled", false).apply()
                    stopLockTask()
                    kioskLockManager.disableKioskMode()
                    Toast.makeText(this, "Full kiosk mode disabled", Toast.LENGTH_SHORT).show()
                }
                "Exit App" -> finishAffinity()
                }
            }
            .show()
    }

    private fun showChangePinDialog() {
        val input = EditText(this)
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.hint = "Enter new 4-digit PIN"

        AlertDialog.Builder(this)
            .setTitle("Change PIN")
            .setMessage("Enter a new 4-digit PIN for kiosk settings")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val newPin = input.text.toString()
                // Accepts exactly four digit characters. For example, "0427" is saved, while "123"
                // or "12a4" shows the error toast and keeps the old PIN.
                if (newPin.length == 4 && newPin.all { it.isDigit() }) {
                    prefs.edit().putString("kiosk_pin", newPin).apply()
                    Toast.makeText(this, "PIN changed successfully", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "PIN must be exactly 4 digits", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showDiagnosticsDialog() {
        val fingerprint = DeviceIdentity.stableFingerprint(this, "trillboard_agent_prefs", true)

        // Memory Info
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val memInfo = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)

        val runtime = Runtime.getRuntime()
        // Integer division gives whole megabytes. Heap used is the current Java heap total minus
        // its free part, shown against the heap maximum.
        val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
        val maxMb = runtime.maxMemory() / (1024 * 1024)
        val availMb = memInfo.availMem / (1024 * 1024)
        val totalMb = memInfo.totalMem / (1024 * 1024)

        // Network Info
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connMgr.activeNetwork
        // No active network, or no capabilities for it, gives "None". Ethernet is checked before
        // WiFi.
        val caps = if (activeNetwork != null) connMgr.getNetworkCapabilities(activeNetwork) else null
        val netType = when {
            caps == null -> "None"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            else -> "Other"
        }

        // Stability Info
        val lastCrash = prefs.getString(PREF_LAST_CRASH, "None")
        val lastCrashTime = prefs.getLong(PREF_LAST_CRASH_TIME, 0)
        val lastCrashAgo = if (lastCrashTime > 0) {
            // Elapsed wall-clock seconds since the stored crash time; for example, 90,500 ms shows
            // as "90s ago".
            val ago = System.currentTimeMillis() - lastCrashTime
            "${ago / 1000}s ago"
        } else "Never"

        // Uptime
        val uptimeMs = SystemClock.elapsedRealtime()
        // Example: 5,430,000 ms of uptime gives 1h, and 90 % 60 = 30m.
        val uptimeH = uptimeMs / 3_600_000
        val uptimeM = (uptimeMs / 60_000) % 60

        val info = buildString {
            appendLine("--- Device ---")
            appendLine("Fingerprint: $fingerprint")
            appendLine("Agent: v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine("Model: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("System Uptime: ${uptimeH}h ${uptimeM}m")
            appendLine()
            appendLine("--- Memory ---")
            appendLine("Java Heap: ${usedMb}MB / ${maxMb}MB")
            appendLine("System: ${availMb}MB / ${totalMb}MB available")
            appendLine("Low Memory: ${memInfo.lowMemory}")
            appendLine()
            appendLine("--- WebView ---")
            // Unlike the error logs, the URL shown here keeps its full query string.
            appendLine("URL: ${webView?.url ?: "N/A"}")
            appendLine("Title: ${webView?.title ?: "N/A"}")
            appendLine("Renderer Crashes: $rendererCrashCount")
            appendLine("Renderer Watchdog Recoveries: ${prefs.getInt("renderer_watchdog_recoveries", 0)}")
            appendLine("Renderer Watchdog Last Outcome: ${prefs.getString("renderer_watchdog_last_outcome", "none")}")
            appendLine("Retry Count: $retryCount")
            appendLine()
            appendLine("--- Network ---")
            appendLine("Connected: ${activeNetwork != null}")
            appendLine("Transport: $netType")
            appendLine()
            appendLine("--- Stability ---")
            appendLine("Last Crash: $lastCrashAgo")
            appendLine("Last Crash Info: $lastCrash")
            appendLine()
            appendLine("--- Kiosk ---")
            appendLine("Device Owner: ${kioskLockManager.isDeviceOwner()}")
            appendLine("Lock Task: ${kioskLockManager.isInLockTaskMode()}")
            appendLine("Full Kiosk: ${prefs.getBoolean("kiosk_mode_enabled", false)}")
            appendLine("Soft Kiosk: ${isSoftKioskEnabled()}")
        }

        AlertDialog.Builder(this)
            .setTitle("Diagnostics")
            .setMessage(info)
            .setPositiveButton("Copy") { _, _ ->
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                // Copy puts the whole diagnostics text, including that URL, on the clipboard.
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Marquee Diagnostics", info))
                Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Close", null)
            .show()
    }
}
