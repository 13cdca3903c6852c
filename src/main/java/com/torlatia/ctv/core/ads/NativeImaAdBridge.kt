/*
 * Runs Google IMA ad requests and playback natively on television devices for a page shown in a
 * WebView. JS calls arrive on WebView threads, are checked there, and are then posted to the main
 * thread. On the main thread one shared AdsLoader turns each answered request into a ManagerState
 * keyed by the page's overlay key, and at most one manager (activeKey) owns the single ExoPlayer
 * and the ad surface at a time. ExoVideoAdPlayer maps IMA's player calls onto that ExoPlayer and
 * writes the volatile progress and volume mirrors that the synchronous getters read. Per key, the
 * page calls requestAds, then initManager, then startManager, and results return to it as
 * CustomEvents.
 */
package com.torlatia.ctv.core.ads

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.signals.SecureSignals
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Drives an ad session on TELEVISION devices with the native Google IMA
 * Android SDK (+ Media3 ExoPlayer) instead of the WebView HTML5 SDK. The
 * native SDK renders the ad media itself through ExoPlayer.
 *
 * The JS side calls the methods below through the `TorlatiaNativeIma`
 * JavascriptInterface. The native session mirrors what it needs of the
 * playback state (volume, remaining time, position) so `@JavascriptInterface`
 * getters can answer synchronously from WebView call threads.
 *
 * Threading: all SDK interaction runs on the main thread (posted from the
 * WebView's binder thread); the getters only read volatile mirrors. Events are
 * dispatched back into the WebView as `torlatia:native-ima` CustomEvents.
 */
class NativeImaAdBridge private constructor(
    activity: Activity,
    private val adContainer: FrameLayout,
    private val playerView: PlayerView,
    private val playerVersion: String
) {
    /**
     * Held weakly so the bridge does not keep the Activity alive; ensureAdsLoader gives up with
     * null once it has been collected.
     */
    private val activityRef = WeakReference(activity)
    private val appContext: Context = activity.applicationContext
    /**
     * May be null; every audio query then falls back (stream treated as not silent, volume from
     * gain alone).
     */
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Every SDK, view and player call is posted here, and the progress polling runs on it too.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Empty until attachToWebView; until then dispatch silently drops every event.
     */
    private var webViewRef = WeakReference<WebView?>(null)
    /**
     * Set once by release and never cleared; volatile because isAvailable and requestAds read it
     * on WebView threads.
     */
    @Volatile private var released = false

    /**
     * Created lazily by the first request and reused for all later ones, so the language passed
     * with that first request is the one that sticks.
     */
    private var adsLoader: AdsLoader? = null
    private var displayContainer: AdDisplayContainer? = null
    /**
     * Lazy, so the SDK factory is only touched once an ad request actually runs.
     */
    private val sdkFactory: ImaSdkFactory by lazy { ImaSdkFactory.getInstance() }
    /**
     * One player shared by every manager, which is why only the manager named by activeKey may
     * drive it.
     */
    private val adPlayer = ExoVideoAdPlayer()

    /** Requests accepted but not yet answered by the SDK, keyed by overlay id. */
    private val requests = HashMap<String, PendingRequest>()
    /** Created (and usually initialized) managers by overlay id. */
    private val managers = LinkedHashMap<String, ManagerState>()
    /** The single manager currently driving the surface+player, if any. */
    @Volatile private var activeKey: String? = null

    // Mirrors of the active manager/player for synchronous JS getters.
    @Volatile private var progressKey: String? = null
    /**
     * Written by getAdProgress and loadAd; read by getRemainingTime and getProgress.
     */
    @Volatile private var progressPositionMs = 0L
    /**
     * -1 means the duration is unknown; getProgress reports it as -1 seconds.
     */
    @Volatile private var progressDurationMs = -1L
    @Volatile private var progressPlaying = false
    @Volatile private var progressBuffering = false
    /**
     * Starts at 100 until applyGain or the SDK's getVolume call recomputes it.
     */
    @Volatile private var effectiveVolumePercent = 100

    /**
     * Each SDK answer consumes its pending entry, so a key is answered at most once; a stored
     * answer becomes a ManagerState whose starting gain follows the request's muted flag.
     */
    private val adsLoadedListener = AdsLoadedListener { event ->
        val manager = event.adsManager ?: return@AdsLoadedListener
        // The key comes back from the setUserRequestContext call in startRequest.
        val key = event.userRequestContext as? String
        val request = key?.let { requests.remove(it) }
        // Covers a bridge already released and a request that destroyManager or releaseLoader
        // dropped before the SDK answered.
        if (key == null || request == null || released) {
            // Unknown, cancelled or late request — do not leak the manager.
            try { manager.destroy() } catch (_: Throwable) {}
            return@AdsLoadedListener
        }
        // The listeners are bound to this state object, so events for a destroyed manager still
        // name its key.
        val state = ManagerState(key, request.loaderId, manager, request.muted)
        manager.addAdEventListener { adEvent -> onAdEvent(state, adEvent) }
        manager.addAdErrorListener { errorEvent -> onManagerError(state, errorEvent) }
        // Stored before trimming, so the new manager counts toward the idle limit.
        managers[key] = state
        // Evicts the oldest uninitialized managers first, in insertion order.
        trimIdleManagers()
        // Tells the page the key can now go to initManager.
        dispatch(JSONObject().put("type", "ads_manager_loaded").put("key", key))
    }

    /**
     * Reported only while the request is still pending; errors for cancelled or already-answered
     * keys are dropped.
     */
    private val loaderErrorListener = AdErrorListener { errorEvent ->
        val key = errorEvent.userRequestContext as? String
        if (key != null && requests.remove(key) != null) {
            dispatchError("loader_error", key, errorEvent.error)
        }
    }

    // ─── Host lifecycle ──────────────────────────────────────────────────────

    fun attachToWebView(webView: WebView) {
        // The old reference is read before being replaced so that a switch to a different WebView
        // can be detected.
        val previous = webViewRef.get()
        webViewRef = WeakReference(webView)
        // Registers this object under JS_INTERFACE_NAME so the page can call the
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME)
        // Re-attaching the same WebView keeps the session; a different one posts a full reset of
        // requests, managers and surface.
        if (previous != null && previous !== webView) {
            // A different WebView replaced the previous one; ads from the old
            // JS context are gone.
            mainHandler.post { resetSession() }
        }
    }

    /** Pauses the started active manager while the host is paused. */
    fun onHostPause() {
        // Only a started active manager is paused, and any exception the SDK throws is swallowed.
        mainHandler.post {
            activeManagerIfStarted()?.let { runCatching { it.adsManager.pause() } }
        }
    }

    /**
     * Mirrors onHostPause: only a started active manager is resumed.
     */
    fun onHostResume() {
        mainHandler.post {
            activeManagerIfStarted()?.let { runCatching { it.adsManager.resume() } }
        }
    }

    // ─── JavascriptInterface (called from the WebView binder thread) ─────────

    @JavascriptInterface fun isAvailable(): Boolean = !released

    @JavascriptInterface
    fun getBridgeVersion(): Int = NativeImaContract.BRIDGE_VERSION

    /**
     * Accept one ad request. Returns `false` when the request is invalid or
     * the bridge is released.
     */
    @JavascriptInterface
    fun requestAds(requestJson: String?): Boolean {
        // `true` only means the request was queued; the outcome arrives later as an
        // ads_manager_loaded or loader_error event.
        if (released || requestJson.isNullOrBlank()) return false
        val json = try { JSONObject(requestJson) } catch (_: Exception) { return false }
        // ifBlank turns a blank key into null, so the elvis rejects both a missing key and an
        // empty one.
        val key = json.optString("key", "").ifBlank { null } ?: return false
        // Requests without a loaderId share the "default" group for releaseLoader.
        val loaderId = json.optString("loaderId", "").ifBlank { "default" }
        // A tag URL is kept only when NativeImaContract.isRequestableTagUrl accepts it; otherwise
        // it becomes null.
        val adTagUrl = json.optString("adTagUrl", "")
            .takeIf { NativeImaContract.isRequestableTagUrl(it) }
        // An inline response is kept only if it contains "<VAST", matched case-insensitively.
        val adsResponse = json.optString("adsResponse", "")
            .takeIf { it.contains("<VAST", ignoreCase = true) }
        // At least one source is required; when both are present, startRequest uses the tag URL.
        if (adTagUrl == null && adsResponse == null) return false
        // A missing flag counts as muted.
        val muted = json.optBoolean("muted", true)
        // An absent value reaches the contract as 0 and is turned into the Float timeout the SDK
        // takes.
        val vastTimeoutMs = NativeImaContract.vastLoadTimeoutMs(json.optLong("vastLoadTimeoutMs", 0L))
        val language = json.optString("language", "")
            .takeIf { it.length in 2..8 }
        // isNull is true both for a missing field and for an explicit JSON null, and either yields
        // no secure signal.
        val secureSignals = if (json.isNull("secureSignals")) null else {
            NativeImaContract.secureSignalOf(json.optString("secureSignals", ""))
        }

        // Everything checked above is posted, so the SDK is only touched on the main thread.
        mainHandler.post {
            startRequest(key, loaderId, adTagUrl, adsResponse, muted, vastTimeoutMs, language, secureSignals)
        }
        return true
    }

    @JavascriptInterface
    fun initManager(key: String?, settingsJson: String?): Boolean {
        if (released || key.isNullOrBlank()) return false
        // Settings that fail to parse fall back to an empty object rather than rejecting the call.
        val settings = try { JSONObject(settingsJson ?: "{}") } catch (_: Exception) { JSONObject() }
        // Returns true even when the key is unknown; initialize reports that case as a
        // native_manager_missing event.
        mainHandler.post { initialize(key, settings) }
        return true
    }

    @JavascriptInterface
    fun startManager(key: String?): Boolean {
        if (released || key.isNullOrBlank()) return false
        // start initializes with empty settings when initManager was never called.
        mainHandler.post { start(key) }
        return true
    }

    @JavascriptInterface
    fun pauseManager(key: String?) {
        if (key.isNullOrBlank()) return
        // An unknown key is a no-op, and SDK exceptions are swallowed.
        mainHandler.post { runCatching { managers[key]?.adsManager?.pause() } }
    }

    @JavascriptInterface
    fun resumeManager(key: String?) {
        if (key.isNullOrBlank()) return
        mainHandler.post { runCatching { managers[key]?.adsManager?.resume() } }
    }

    @JavascriptInterface
    fun skipManager(key: String?) {
        if (key.isNullOrBlank()) return
        mainHandler.post { runCatching { managers[key]?.adsManager?.skip() } }
    }

    @JavascriptInterface
    fun setVolume(key: String?, volume: Double) {
        if (key.isNullOrBlank() || volume.isNaN()) return
        // Clamped into 0..1, so 1.5 becomes 1 and -0.2 becomes 0; NaN was already rejected above.
        val gain = volume.toFloat().coerceIn(0f, 1f)
        mainHandler.post {
            // A key with no manager, such as one still pending, drops the value.
            val manager = managers[key] ?: return@post
            // Stored on the manager even when it is not active, so initialize and start can apply
            // it later.
            manager.gain = gain
            // Only the active manager's gain reaches the shared player.
            if (activeKey == key) adPlayer.applyGain(gain)
        }
    }

    /** Synchronous mirrors for the JS getters. */
    @JavascriptInterface
    fun getVolume(key: String?): Double =
        if (key != null && key == activeKey) effectiveVolumePercent / 100.0 else -1.0

    /**
     * Answers only for progressKey, the key whose media the player last loaded; any other key gets
     * -1.
     */
    @JavascriptInterface
    fun getRemainingTime(key: String?): Double =
        if (key != null && key == progressKey) {
            // Built from the mirrors that getAdProgress last wrote.
            NativeImaContract.remainingSeconds(progressPositionMs, progressDurationMs)
        } else -1.0

    /** Progress snapshot the JS side can poll synchronously. */
    @JavascriptInterface
    fun getProgress(key: String?): String {
        // Returned as a JSON string that the page parses.
        val out = JSONObject()
        if (key != null && key == progressKey) {
            // Milliseconds become seconds; for example position 12500 and duration 30000 give
            // currentTime 12.5 and duration 30.0.
            out.put("currentTime", progressPositionMs / 1000.0)
            out.put("duration", if (progressDurationMs > 0) progressDurationMs / 1000.0 else -1.0)
            out.put("playing", progressPlaying)
            out.put("buffering", progressBuffering)
        } else {
            // Any other key gets a neutral snapshot: time 0, unknown duration, not playing, not
            // buffering.
            out.put("currentTime", 0.0)
            out.put("duration", -1.0)
            out.put("playing", false)
            out.put("buffering", false)
        }
        return out.toString()
    }

    @JavascriptInterface
    fun destroyManager(key: String?) {
        if (key.isNullOrBlank()) return
        mainHandler.post {
            // Dropping the pending entry makes the listener destroy the manager if the SDK answers
            // later.
            requests.remove(key)
            // A null reason releases the manager without sending an error event.
            managers[key]?.let { releaseManager(it, reason = null) }
        }
    }

    @JavascriptInterface
    fun releaseLoader(loaderId: String?) {
        if (loaderId.isNullOrBlank()) return
        mainHandler.post {
            // Drops that loader's pending requests, so their later SDK answers are destroyed on
            // arrival.
            requests.entries.removeAll { it.value.loaderId == loaderId }
            // Started managers are spared, so an ad already playing keeps running after its loader
            // is released.
            managers.values.filter { it.loaderId == loaderId && !it.started }
                .forEach { releaseManager(it, reason = null) }
        }
    }

    fun release() {
        // Only the first call takes effect.
        if (released) return
        // Set before posting so that JS calls are refused at once, before the teardown runs.
        released = true
        mainHandler.post {
            requests.clear()
            // Copied to a list because releaseManager removes entries from the map during the
            // loop.
            managers.values.toList().forEach { releaseManager(it, reason = null) }
            // Managers are destroyed before the loader they came from is released.
            runCatching { adsLoader?.release() }
            adsLoader = null
            displayContainer = null
            adPlayer.release()
            (adContainer.parent as? ViewGroup)?.removeView(adContainer)
            // Cleared last so that dispatches from the teardown above can still reach the page.
            webViewRef.clear()
        }
    }

    // ─── SDK orchestration (main thread) ─────────────────────────────────────

    private fun startRequest(
        key: String,
        loaderId: String,
        adTagUrl: String?,
        adsResponse: String?,
        overlayMuted: Boolean,
        vastTimeoutMs: Float,
        language: String?,
        secureSignals: String?
    ) {
        // Checked again because release may have run between posting and running.
        if (released) return
        try {
            val loader = ensureAdsLoader(language)
            // The loader is null once the Activity has been collected.
            if (loader == null) {
                dispatchError("loader_error", key, -1, "native_ima_unavailable", "adLoadError")
                return
            }
            val request = sdkFactory.createAdsRequest().apply {
                // The tag URL wins; if neither source is present, startRequest returns without
                // recording a request.
                if (adTagUrl != null) setAdTagUrl(adTagUrl) else setAdsResponse(adsResponse ?: return)
                setAdWillAutoPlay(true)
                // Combines the page's muted flag with whether the device media stream is currently
                // silent.
                setAdWillPlayMuted(NativeImaContract.declareMuted(overlayMuted, isMediaStreamSilent()))
                setContinuousPlayback(true)
                setVastLoadTimeout(vastTimeoutMs)
                // Carries the overlay key so that both listeners can map the SDK's answer back to
                // it.
                setUserRequestContext(key)
                if (secureSignals != null) setSecureSignals(SecureSignals.create(secureSignals))
            }
            // Recorded before requestAds so that the listeners find the entry whenever the SDK
            // answers.
            requests[key] = PendingRequest(loaderId, overlayMuted)
            loader.requestAds(request)
        } catch (t: Throwable) {
            // Any throw clears the pending entry and reports loader_error with the exception
            // message.
            requests.remove(key)
            dispatchError("loader_error", key, -1, "native_request_failed: ${t.message}", "adLoadError")
        }
    }

    private fun ensureAdsLoader(language: String?): AdsLoader? {
        // Later calls return the existing loader and ignore their language argument.
        adsLoader?.let { return it }
        val activity = activityRef.get() ?: return null
        val settings = sdkFactory.createImaSdkSettings().apply {
            setPlayerType(NativeImaAdBridge.PLAYER_TYPE)
            setPlayerVersion(this@NativeImaAdBridge.playerVersion)
            maxRedirects = NativeImaAdBridge.MAX_REDIRECTS
            if (language != null) this.language = language
        }
        // Binds the overlay view and ExoVideoAdPlayer, so the SDK plays ad media through the
        // shared ExoPlayer.
        val container = ImaSdkFactory.createAdDisplayContainer(adContainer, adPlayer)
        val loader = sdkFactory.createAdsLoader(activity, settings, container)
        // Both listeners are attached once, and they serve every request made through this loader.
        loader.addAdErrorListener(loaderErrorListener)
        loader.addAdsLoadedListener(adsLoadedListener)
        displayContainer = container
        adsLoader = loader
        return loader
    }

    private fun initialize(key: String, settings: JSONObject) {
        // A key never loaded, or already released, reports native_manager_missing.
        val manager = managers[key] ?: run {
            dispatchError("ad_error", key, -1, "native_manager_missing", "adPlayError")
            return
        }
        // A repeated call for an initialized manager does nothing.
        if (manager.initialized) return
        val active = activeKey?.let { managers[it] }
        // Another manager holds the player: if it has started, this call is refused as busy; if
        // not, it is released with native_player_reassigned, which sends an error event for that
        // other key.
        if (active != null && active !== manager) {
            if (active.started) {
                dispatchError("ad_error", key, -1, "native_player_busy", "adPlayError")
                return
            }
            releaseManager(active, reason = "native_player_reassigned")
        }
        // Becomes active before init, so media the SDK loads during init is tagged with this key
        // through progressKey.
        activeKey = key
        // Pushes this manager's gain to the shared player before any media loads.
        adPlayer.applyGain(manager.gain)
        try {
            val renderingSettings = sdkFactory.createAdsRenderingSettings()
            // Collects the non-blank strings of the mimeTypes array; a missing array gives an
            // empty list.
            val requested = settings.optJSONArray("mimeTypes")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optString(index, "").takeIf { it.isNotBlank() }
                }
            }.orEmpty()
            // When the contract leaves no types, the SDK's own default list is kept.
            NativeImaContract.nativeMimeTypes(requested)
                .takeIf { it.isNotEmpty() }
                ?.let { renderingSettings.setMimeTypes(it) }
            // Non-positive or missing values leave the SDK defaults unchanged.
            settings.optInt("bitrateKbps", -1)
                .takeIf { it > 0 }?.let { renderingSettings.bitrateKbps = it }
            settings.optInt("loadVideoTimeoutMs", -1)
                .takeIf { it > 0 }?.let { renderingSettings.setLoadVideoTimeout(it) }
            // The one player can't load the next ad while this one plays, so preloading is off
            // unless the page asks for it.
            renderingSettings.enablePreloading = settings.optBoolean("enablePreloading", false)
            // Lets the SDK move focus to the skip button once skipping is allowed.
            renderingSettings.focusSkipButtonWhenAvailable = true
            manager.adsManager.init(renderingSettings)
            // Set only after init returns, so a failed init leaves the manager uninitialized and
            // free to retry.
            manager.initialized = true
        } catch (t: Throwable) {
            // Releasing the claim on failure lets another manager become active.
            activeKey = null
            dispatchError("ad_error", key, -1, "native_init_failed: ${t.message}", "adPlayError")
        }
    }

    private fun start(key: String) {
        val manager = managers[key] ?: run {
            dispatchError("ad_error", key, -1, "native_manager_missing", "adPlayError")
            return
        }
        // An implicit init uses empty settings, so only the SDK defaults and the preloading
        // default apply.
        if (!manager.initialized) initialize(key, JSONObject())
        // Covers both a busy player and a failed implicit init; in the failed case the page gets
        // native_init_failed and then native_player_busy.
        if (activeKey != key || !manager.initialized) {
            dispatchError("ad_error", key, -1, "native_player_busy", "adPlayError")
            return
        }
        // Marked started before start is called, so initialize and releaseLoader treat this
        // manager as in use from here on.
        manager.started = true
        adPlayer.applyGain(manager.gain)
        // The surface is shown before start so that the first frame has a visible view.
        showSurface()
        runCatching { manager.adsManager.start() }
            .onFailure {
                hideSurface()
                dispatchError("ad_error", key, -1, "native_start_failed: ${it.message}", "adPlayError")
            }
    }

    private fun onAdEvent(manager: ManagerState, event: AdEvent) {
        val type = event.type ?: return
        // Remembers the last ad seen, so later events that carry no ad still report it.
        if (event.ad != null) manager.currentAd = event.ad
        // Only the active manager toggles the shared surface.
        if (manager.key == activeKey) when (type) {
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED,
            AdEvent.AdEventType.STARTED -> showSurface()
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED,
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> hideSurface()
            else -> {}
        }
        // Event types that the contract does not map are not forwarded, although the surface
        // handling above still applies to them.
        val eventKey = NativeImaContract.html5EventKey(type.name) ?: return
        val payload = JSONObject()
            .put("type", "ad_event")
            .put("key", manager.key)
            .put("event", eventKey)
        manager.currentAd?.let { payload.put("ad", adJson(it)) }
        // adData entries are copied key by key into a JSON object.
        event.adData?.let { data ->
            payload.put("adData", JSONObject().also { obj ->
                data.forEach { (k, v) -> obj.put(k, v) }
            })
        }
        dispatch(payload)
    }

    private fun onManagerError(manager: ManagerState, event: AdErrorEvent) {
        // The manager stays in the map; the page decides whether to destroy it.
        if (manager.key == activeKey) hideSurface()
        dispatchError("ad_error", manager.key, event.error)
    }

    private fun releaseManager(manager: ManagerState, reason: String?) {
        // Removed first, so lookups by this key fail during the teardown below.
        managers.remove(manager.key)
        if (manager.key == activeKey) {
            activeKey = null
            // Only the active manager owns the player, so only its release stops media and hides
            // the surface.
            adPlayer.stopPlayback()
            hideSurface()
        }
        // The SDK's destroy exceptions are swallowed so that the teardown continues.
        runCatching { manager.adsManager.destroy() }
        // A non-null reason tells the page why its manager disappeared; null releases it silently.
        if (reason != null) {
            dispatchError("ad_error", manager.key, -1, reason, "adPlayError")
        }
    }

    private fun activeManagerIfStarted(): ManagerState? {
        // Returns the active manager only once start has been called for it.
        val active = activeKey?.let { managers[it] }
        return active?.takeIf { it.started }
    }

    private fun resetSession() {
        requests.clear()
        // releaseManager already clears activeKey for the active manager; the lines below leave
        // the player stopped and the surface hidden even when no manager is active.
        managers.values.toList().forEach { releaseManager(it, reason = null) }
        activeKey = null
        adPlayer.stopPlayback()
        hideSurface()
    }

    private fun trimIdleManagers() {
        // Idle means loaded but not yet initialized; initialized and started managers never count.
        val idle = managers.values.filter { !it.initialized }
        // With MAX_IDLE_MANAGERS at 4, six idle managers release the two oldest with
        // native_manager_evicted.
        if (idle.size <= NativeImaAdBridge.MAX_IDLE_MANAGERS) return
        idle.take(idle.size - NativeImaAdBridge.MAX_IDLE_MANAGERS)
            .forEach { releaseManager(it, reason = "native_manager_evicted") }
    }

    // ─── Surface visibility ──────────────────────────────────────────────────

    private fun showSurface() {
        // The visibility is written only when it actually changes.
        if (adContainer.visibility != View.VISIBLE) adContainer.visibility = View.VISIBLE
    }

    private fun hideSurface() {
        if (adContainer.visibility != View.GONE) adContainer.visibility = View.GONE
    }

    // ─── Audio state ─────────────────────────────────────────────────────────

    private fun isMediaStreamSilent(): Boolean = audioManager?.let { am ->
        runCatching {
            // Any exception, or a missing AudioManager, counts as not silent.
            NativeImaContract.isStreamSilent(
                am.getStreamVolume(AudioManager.STREAM_MUSIC),
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                am.isStreamMute(AudioManager.STREAM_MUSIC)
            )
        }.getOrDefault(false)
    } ?: false

    /**
     * Falls back to the clamped gain alone, truncated to a percentage; for example 0.335 becomes
     * 33.
     */
    private fun currentEffectiveVolume(gain: Float): Int = audioManager?.let { am ->
        runCatching {
            NativeImaContract.effectiveVolumePercent(
                gain,
                am.getStreamVolume(AudioManager.STREAM_MUSIC),
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                am.isStreamMute(AudioManager.STREAM_MUSIC)
            )
        }.getOrDefault((gain.coerceIn(0f, 1f) * 100).toInt())
    } ?: (gain.coerceIn(0f, 1f) * 100).toInt()

    // ─── Event marshalling ───────────────────────────────────────────────────

    private fun adJson(ad: Ad): JSONObject {
        // Everything is wrapped in one runCatching, so a throwing getter leaves the fields added
        // before it and skips the rest.
        val json = JSONObject()
        runCatching {
            // org.json drops a key whose value is null, so missing ad fields are simply absent
            // from the object.
            json.put("adId", ad.adId)
            json.put("creativeId", ad.creativeId)
            json.put("creativeAdId", ad.creativeAdId)
            json.put("adSystem", ad.adSystem)
            json.put("advertiserName", ad.advertiserName)
            json.put("title", ad.title)
            json.put("description", ad.description)
            json.put("contentType", ad.contentType)
            json.put("dealId", ad.dealId)
            json.put("surveyUrl", ad.surveyUrl)
            json.put("traffickingParameters", ad.traffickingParameters)
            json.put("duration", ad.duration)
            json.put("skipTimeOffset", ad.skipTimeOffset)
            json.put("skippable", ad.isSkippable)
            json.put("linear", ad.isLinear)
            json.put("uiDisabled", ad.isUiDisabled)
            json.put("width", ad.width)
            json.put("height", ad.height)
            json.put("vastMediaWidth", ad.vastMediaWidth)
            json.put("vastMediaHeight", ad.vastMediaHeight)
            json.put("vastMediaBitrate", ad.vastMediaBitrate)
            // Taken from the player's loaded media, so it is null once playback has been stopped.
            json.put("mediaUrl", adPlayer.currentMediaUrl())
            json.put("wrapperAdIds", JSONArray(ad.adWrapperIds?.toList().orEmpty()))
            json.put("wrapperAdSystems", JSONArray(ad.adWrapperSystems?.toList().orEmpty()))
            json.put("wrapperCreativeIds", JSONArray(ad.adWrapperCreativeIds?.toList().orEmpty()))
            json.put("universalAdIds", JSONArray().also { array ->
                ad.universalAdIds.orEmpty().forEach {
                    array.put(JSONObject()
                        .put("value", it.adIdValue)
                        .put("registry", it.adIdRegistry))
                }
            })
            ad.adPodInfo?.let { pod ->
                json.put("podInfo", JSONObject()
                    .put("adPosition", pod.adPosition)
                    .put("totalAds", pod.totalAds)
                    .put("podIndex", pod.podIndex)
                    .put("timeOffset", pod.timeOffset)
                    .put("maxDuration", pod.maxDuration)
                    .put("isBumper", pod.isBumper))
            }
        }
        return json
    }

    private fun dispatchError(kind: String, key: String, error: AdError?) {
        // A null error maps to code -1 and the message "native_ima_error".
        val code = error?.errorCodeNumber ?: -1
        val message = error?.message ?: "native_ima_error"
        // Only PLAY errors count as play errors; every other error type is reported as a load
        // error.
        val phase = if (error?.errorType == AdError.AdErrorType.PLAY) "adPlayError" else "adLoadError"
        dispatchError(kind, key, code, message, phase)
    }

    private fun dispatchError(
        kind: String,
        key: String,
        code: Int,
        message: String,
        errorType: String
    ) {
        // Every error event has the same shape: kind, key, and an error object that includes the
        // VAST code derived from the numeric code.
        dispatch(JSONObject()
            .put("type", kind)
            .put("key", key)
            .put("error", JSONObject()
                .put("errorCode", code)
                .put("vastErrorCode", NativeImaContract.vastErrorCodeOf(code))
                .put("message", message)
                .put("errorType", errorType)))
    }

    private fun dispatch(payload: JSONObject) {
        // Events are dropped while no WebView is attached or after it has been collected.
        val webView = webViewRef.get() ?: return
        // The JSON text of the payload is embedded directly as a JavaScript object literal.
        val js = "window.dispatchEvent(new CustomEvent('$EVENT_NAME',{detail:$payload}));"
        // Posted to the WebView because evaluateJavascript has to run on the UI thread.
        webView.post {
            try {
                webView.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.w(TAG, "Native IMA event dispatch failed: ${e.message}")
            }
        }
    }

    // ─── Video surface adapter ───────────────────────────────────────────────

    /**
     * Bridges IMA's VideoAdPlayer contract to a single reusable ExoPlayer that
     * renders into the ad overlay's PlayerView.
     */
    private inner class ExoVideoAdPlayer : VideoAdPlayer {
        /**
         * Built lazily by ensurePlayer, kept across ads, and dropped only in release.
         */
        private var player: ExoPlayer? = null
        /**
         * Mirrors the active manager's gain through applyGain and outlives any single player
         * instance.
         */
        private var gain = 1f
        /**
         * The media now in the player; every listener callback ignores state changes while it is
         * null.
         */
        private var loadedInfo: AdMediaInfo? = null
        /**
         * Set when the current media first plays, so later plays are reported as resumes.
         */
        private var startedInfo: AdMediaInfo? = null
        /**
         * Ensures onLoaded fires once per load even if READY is reached several times.
         */
        private var loadedNotified = false
        /**
         * Every dispatch iterates a copy, so callbacks may add or remove themselves while being
         * called.
         */
        private val callbacks = ArrayList<VideoAdPlayerCallback>()

        /**
         * While playing, it reports to IMA every PROGRESS_INTERVAL_MS and reposts itself; it ends
         * once no media is loaded.
         */
        private val progressRunnable = object : Runnable {
            override fun run() {
                val info = loadedInfo ?: return
                val progress = getAdProgress()
                // Reports nothing until the player knows a positive duration.
                if (progress != VideoProgressUpdate.VIDEO_TIME_NOT_READY) {
                    callbacks.toList().forEach { it.onAdProgress(info, progress) }
                }
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }

        private val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                val info = loadedInfo ?: return
                when (playbackState) {
                    // READY ends buffering and sends onLoaded the first time the current media is
                    // ready.
                    Player.STATE_READY -> {
                        progressBuffering = false
                        if (!loadedNotified) {
                            loadedNotified = true
                            callbacks.toList().forEach { it.onLoaded(info) }
                        }
                    }
                    // Buffering is reported only after this media has started, so the initial load
                    // stays silent.
                    Player.STATE_BUFFERING -> if (startedInfo === info) {
                        progressBuffering = true
                        callbacks.toList().forEach { it.onBuffering(info) }
                    }
                    // Ending stops polling before IMA is told, so no progress arrives after
                    // onEnded.
                    Player.STATE_ENDED -> {
                        stopProgress()
                        progressPlaying = false
                        callbacks.toList().forEach { it.onEnded(info) }
                    }
                }
            }

            // The first true for a media sends onPlay and later ones send onResume; either way
            // progress polling restarts.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val info = loadedInfo ?: return
                progressPlaying = isPlaying
                if (isPlaying) {
                    if (startedInfo !== info) {
                        startedInfo = info
                        callbacks.toList().forEach { it.onPlay(info) }
                    } else {
                        callbacks.toList().forEach { it.onResume(info) }
                    }
                    startProgress()
                } else if (player?.playWhenReady == false &&
                    player?.playbackState == Player.STATE_READY
                ) {
                    callbacks.toList().forEach { it.onPause(info) }
                }
            }

            // Media errors stop polling and are passed to IMA, which turns them into ad errors.
            override fun onPlayerError(error: PlaybackException) {
                val info = loadedInfo ?: return
                Log.w(TAG, "Native IMA media error: ${error.errorCodeName}")
                stopProgress()
                progressPlaying = false
                callbacks.toList().forEach { it.onError(info) }
            }
        }

        override fun addCallback(videoAdPlayerCallback: VideoAdPlayerCallback) {
            // Duplicate registrations are ignored.
            if (!callbacks.contains(videoAdPlayerCallback)) callbacks.add(videoAdPlayerCallback)
        }

        override fun removeCallback(videoAdPlayerCallback: VideoAdPlayerCallback) {
            callbacks.remove(videoAdPlayerCallback)
        }

        override fun loadAd(adMediaInfo: AdMediaInfo, adPodInfo: AdPodInfo) {
            // The player is built on first use, which also binds it to the PlayerView.
            val exo = ensurePlayer()
            stopProgress()
            loadedInfo = adMediaInfo
            startedInfo = null
            loadedNotified = false
            // Progress for this media is attributed to the key that is active at load time.
            progressKey = activeKey
            progressPositionMs = 0L
            progressDurationMs = -1L
            progressPlaying = false
            progressBuffering = false
            // Stopping and clearing first makes sure no frames from the previous ad remain.
            exo.stop()
            exo.clearMediaItems()
            exo.setMediaItem(MediaItem.fromUri(adMediaInfo.url))
            // Prepared without starting; onLoaded fires once the player reaches READY.
            exo.playWhenReady = false
            exo.prepare()
        }

        override fun playAd(adMediaInfo: AdMediaInfo) {
            val exo = ensurePlayer()
            // Loads inline if IMA plays media it never loaded, but the progress mirrors are not
            // reset on this path.
            if (loadedInfo !== adMediaInfo) {
                // Play requested for media that was not loaded: load it now.
                loadedInfo = adMediaInfo
                startedInfo = null
                loadedNotified = false
                exo.setMediaItem(MediaItem.fromUri(adMediaInfo.url))
                exo.prepare()
            }
            // Playback actually starts here; onPlay or onResume follows through
            // onIsPlayingChanged.
            exo.playWhenReady = true
        }

        override fun pauseAd(adMediaInfo: AdMediaInfo) {
            // onPause follows through the listener once the player reports that it is not playing.
            player?.playWhenReady = false
            stopProgress()
        }

        override fun stopAd(adMediaInfo: AdMediaInfo) {
            stopPlayback()
        }

        /**
         * Clears the media first, then detaches and frees the player and unbinds the view.
         */
        override fun release() {
            stopPlayback()
            player?.removeListener(listener)
            player?.release()
            player = null
            playerView.player = null
        }

        override fun getAdProgress(): VideoProgressUpdate {
            val exo = player ?: return VideoProgressUpdate.VIDEO_TIME_NOT_READY
            if (loadedInfo == null) return VideoProgressUpdate.VIDEO_TIME_NOT_READY
            val duration = exo.duration
            // An unset or non-positive duration means the player is not ready yet.
            if (duration == C.TIME_UNSET || duration <= 0) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY
            }
            // The position is clamped to the duration; for example 31000 against 30000 gives
            // 30000, and a negative value gives 0.
            val position = exo.currentPosition.coerceIn(0L, duration)
            // The mirrors change only when IMA or the progress runnable calls this method.
            progressPositionMs = position
            progressDurationMs = duration
            return VideoProgressUpdate(position, duration)
        }

        override fun getVolume(): Int {
            // Also refreshes the mirror that the page's getVolume reads.
            val volume = currentEffectiveVolume(gain)
            effectiveVolumePercent = volume
            return volume
        }

        fun applyGain(value: Float) {
            gain = value.coerceIn(0f, 1f)
            // With no player yet, ensurePlayer applies the stored gain later.
            player?.volume = gain
            val volume = currentEffectiveVolume(gain)
            effectiveVolumePercent = volume
            // Volume changes reach IMA only while media is loaded.
            loadedInfo?.let { info -> callbacks.toList().forEach { it.onVolumeChanged(info, volume) } }
        }

        fun currentMediaUrl(): String? = loadedInfo?.url

        /**
         * Keeps the player instance for the next ad and resets only per-media state.
         */
        fun stopPlayback() {
            stopProgress()
            player?.stop()
            player?.clearMediaItems()
            loadedInfo = null
            startedInfo = null
            loadedNotified = false
            progressPlaying = false
            progressBuffering = false
        }

        private fun ensurePlayer(): ExoPlayer {
            player?.let { return it }
            val exo = ExoPlayer.Builder(appContext).build()
            exo.addListener(listener)
            // A player built after applyGain still starts at the stored gain.
            exo.volume = gain
            exo.repeatMode = Player.REPEAT_MODE_OFF
            playerView.player = exo
            player = exo
            return exo
        }

        private fun startProgress() {
            // Removing before posting keeps a single polling chain running.
            mainHandler.removeCallbacks(progressRunnable)
            mainHandler.post(progressRunnable)
        }

        private fun stopProgress() {
            mainHandler.removeCallbacks(progressRunnable)
        }
    }

    /**
     * The data remembered between requestAds and the SDK's answer for a key.
     */
    private class PendingRequest(val loaderId: String, val muted: Boolean)

    /**
     * Per-key state for a loaded AdsManager; initialized and started gate who may take the player.
     */
    private class ManagerState(
        val key: String,
        val loaderId: String,
        val adsManager: AdsManager,
        val muted: Boolean
    ) {
        var initialized = false
        var started = false
        /**
         * Muted requests start at gain 0, and setVolume may change it later.
         */
        var gain: Float = if (muted) 0f else 1f
        var currentAd: Ad? = null
    }

    companion object {
        private const val TAG = "NativeImaAdBridge"

        const val JS_INTERFACE_NAME = "TorlatiaNativeIma"
        private const val EVENT_NAME = "torlatia:native-ima"
        private const val PLAYER_TYPE = "Torlatia"
        private const val MAX_REDIRECTS = 5
        private const val PROGRESS_INTERVAL_MS = 250L
        /**
         * The most loaded but uninitialized managers that trimIdleManagers keeps.
         */
        private const val MAX_IDLE_MANAGERS = 4

        /** True when the device runs in television UI mode. */
        @JvmStatic
        fun isTelevision(context: Context): Boolean = runCatching {
            // Any exception, or a missing UiModeManager, counts as not a television.
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiModeManager != null && NativeImaContract.isTelevisionUiMode(uiModeManager.currentModeType)
        }.getOrDefault(false)

        /** Whether the IMA + ExoPlayer artifacts actually reached the APK. */
        @JvmStatic
        fun isImaSdkPackaged(): Boolean = runCatching {
            // A missing class throws and makes the check return false.
            Class.forName("com.google.ads.interactivemedia.v3.api.ImaSdkFactory")
            Class.forName("androidx.media3.exoplayer.ExoPlayer")
            Class.forName("androidx.media3.ui.PlayerView")
            true
        }.getOrDefault(false)

        /**
         * Builds the bridge for a television host or returns null. The ad
         * surface is inserted (initially hidden) right after `anchor` in
         * `root`.
         */
        @JvmStatic
        fun createIfTelevision(
            activity: Activity,
            root: ViewGroup,
            anchor: View,
            playerVersion: String
        ): NativeImaAdBridge? {
            // Non-television devices and builds without the SDK get no bridge.
            if (!isTelevision(activity) || !isImaSdkPackaged()) return null
            return runCatching {
                // Full-size and black, and hidden until showSurface.
                val container = FrameLayout(activity).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(Color.BLACK)
                    visibility = View.GONE
                }
                // No controller is shown, and keepScreenOn holds the display on while the view is
                // shown.
                val playerView = PlayerView(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    useController = false
                    setShutterBackgroundColor(Color.BLACK)
                    keepScreenOn = true
                }
                container.addView(playerView)
                // Placed right after the anchor; for example an anchor at index 0 puts the
                // container at 1, and a missing anchor appends it at the end.
                val anchorIndex = root.indexOfChild(anchor)
                root.addView(container, if (anchorIndex >= 0) anchorIndex + 1 else root.childCount)
                Log.i(TAG, "Television host: native IMA available (model=${Build.MODEL})")
                // Any failure while building the views is logged and yields null instead of
                // throwing.
                NativeImaAdBridge(activity, container, playerView, playerVersion)
            }.onFailure { t ->
                Log.w(TAG, "Native IMA bridge unavailable: ${t.javaClass.simpleName}: ${t.message}")
            }.getOrNull()
        }
    }
}
