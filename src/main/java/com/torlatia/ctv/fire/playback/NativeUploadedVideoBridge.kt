/*
 * Lets a web page drive a native ExoPlayer shown in a PlayerView through methods exposed to
 * JavaScript, and reports player events back to the page. JavaScript calls arrive off the main
 * thread, so every action on the player or view is posted to the main looper, and the two reads
 * briefly block for a main-thread answer. play() builds the player lazily, then either resumes the
 * current source or loads a new one. Stopping and release clear the shared URL and token that each
 * outgoing event carries. Each event is serialized as JSON and raised as a CustomEvent on the
 * window of the attached WebView.
 */
package com.torlatia.ctv.fire.playback

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * JavaScript bridge that plays web-requested videos in a native ExoPlayer surface.
 * Only available on the AFKLNK device model; playback events are sent back to the page
 * as custom DOM events.
 */
class NativeUploadedVideoBridge(
    context: Context,
    private val playerView: PlayerView,
) {
    companion object {
        const val JS_INTERFACE_NAME = "TorlatiaNativeUploadedVideo"
        private const val EVENT_NAME = "torlatia:native-uploaded-video"
        private const val TAG = "NativeUploadedVideo"
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Checked once at construction; when false, no interface is registered and every web-facing
     * action returns early, though release still runs.
     */
    private val available: Boolean = Build.MODEL.trim().uppercase(Locale.US) == "AFKLNK"

    private var player: ExoPlayer? = null
    private var webViewRef = WeakReference<WebView?>(null)
    /**
     * Stamped on every dispatched event and cleared on stop, memory pressure or release; a
     * non-null currentUrl is what isActive reports.
     */
    private var currentToken: String? = null
    private var currentUrl: String? = null
    /**
     * Applied to a newly built player in ensurePlayer; starts muted.
     */
    private var muted: Boolean = true

    /**
     * Maps player callbacks to event types; STATE_IDLE sends no event.
     */
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> dispatch("buffering")
                Player.STATE_READY -> dispatch("ready")
                Player.STATE_ENDED -> dispatch("ended")
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            dispatch(if (isPlaying) "playing" else "paused")
        }

        // A freshly loaded source stays invisible until this callback reveals it.
        override fun onRenderedFirstFrame() {
            playerView.visibility = View.VISIBLE
            Log.i(TAG, "Native uploaded-video rendered first frame")
            dispatch("first_frame")
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "Native uploaded-video playback failed: ${error.errorCodeName}", error)
            // Error fields are merged into the event; the message falls back to
            // native_player_error when absent.
            dispatch("error", JSONObject().apply {
                put("code", error.errorCodeName)
                put("message", error.message ?: "native_player_error")
            })
        }
    }

    /**
     * The weak reference does not keep the WebView alive; only the interface registration depends
     * on availability.
     */
    fun attachToWebView(webView: WebView) {
        webViewRef = WeakReference(webView)
        if (!available) return
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME)
        Log.i(TAG, "Native uploaded-video bridge attached (model=${Build.MODEL})")
    }

    @JavascriptInterface
    fun isAvailable(): Boolean = available

    /**
     * Becomes true once a new source's play work has run on the main thread, not when play()
     * returns.
     */
    @JavascriptInterface
    fun isActive(): Boolean = available && currentUrl != null

    /**
     * Validation happens on the calling thread, and false means unavailable, unparsable or
     * non-HTTP input; true only means the work was queued, so a later start failure arrives as an
     * error event.
     */
    @JavascriptInterface
    fun play(requestJson: String): Boolean {
        if (!available) return false

        val request = try {
            JSONObject(requestJson)
        } catch (error: Exception) {
            Log.w(TAG, "Rejected malformed native playback request", error)
            return false
        }

        val url = request.optString("url", "").trim()
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            Log.w(TAG, "Rejected non-HTTP native playback URL")
            return false
        }

        // A blank token becomes null, and org.json then leaves the token key out of events.
        val token = request.optString("token", "").takeIf { it.isNotBlank() }
        val requestedMuted = request.optBoolean("muted", true)
        val objectFit = request.optString("objectFit", "cover")
        val rotationDegrees = request.optInt("rotationDegrees", 0)
        val startPositionMs = request.optLong("startPositionMs", 0L).coerceAtLeast(0L)

        // Everything below runs later on the main thread, after play() has already returned.
        mainHandler.post {
            try {
                val exoPlayer = ensurePlayer()
                currentToken = token
                muted = requestedMuted
                exoPlayer.volume = if (requestedMuted) 0f else 1f
                configureSurface(objectFit, rotationDegrees)

                // Same URL with items still loaded seeks and resumes instead of re-preparing, and
                // shows the view at once rather than waiting for a first frame. A player left idle,
                // as after an error, is prepared again.
                val preserveSameSource = currentUrl == url && exoPlayer.mediaItemCount > 0 &&
                    exoPlayer.playbackState != Player.STATE_IDLE
                if (preserveSameSource) {
                    exoPlayer.seekTo(startPositionMs)
                    exoPlayer.playWhenReady = true
                    exoPlayer.play()
                    playerView.visibility = View.VISIBLE
                    dispatch("reused")
                } else {
                    // Stop and clear drop the previous source before currentUrl changes, so events
                    // from here on carry the new URL.
                    playerView.visibility = View.INVISIBLE
                    exoPlayer.stop()
                    exoPlayer.clearMediaItems()
                    currentUrl = url
                    // The start position travels with the item, so playback begins there without a
                    // separate seek.
                    exoPlayer.setMediaItem(MediaItem.fromUri(url), startPositionMs)
                    exoPlayer.prepare()
                    exoPlayer.playWhenReady = true
                }
                Log.i(TAG, "Native uploaded-video play token=$token reused=$preserveSameSource")
            } catch (error: Exception) {
                Log.e(TAG, "Unable to start native uploaded video", error)
                dispatch("error", JSONObject().apply {
                    put("code", "native_start_failed")
                    put("message", error.message ?: "unknown")
                })
            }
        }
        return true
    }

    @JavascriptInterface
    fun pause() {
        if (!available) return
        // Does nothing if no player has been built yet.
        mainHandler.post { player?.pause() }
    }

    @JavascriptInterface
    fun resume() {
        if (!available) return
        mainHandler.post {
            player?.playWhenReady = true
            player?.play()
        }
    }

    @JavascriptInterface
    fun stop() {
        if (!available) return
        mainHandler.post { stopInternal("web_stop") }
    }

    @JavascriptInterface
    fun seekTo(positionMs: Long) {
        if (!available) return
        mainHandler.post { player?.seekTo(positionMs.coerceAtLeast(0L)) }
    }

    @JavascriptInterface
    fun setMuted(value: Boolean) {
        if (!available) return
        // The flag updates at once on the JavaScript thread while the volume change is queued; a
        // player built later reads the flag in ensurePlayer.
        muted = value
        mainHandler.post { player?.volume = if (value) 0f else 1f }
    }

    /**
     * Answers JavaScript synchronously, so a main thread busy beyond the wait yields 0 rather than
     * the real position.
     */
    @JavascriptInterface
    fun getPositionMs(): Long = readOnMain(0L) { player?.currentPosition ?: 0L }

    @JavascriptInterface
    fun isPlaying(): Boolean = readOnMain(false) { player?.isPlaying ?: false }

    /**
     * Acts only while a source is loaded; the event is sent before stopping, so it still carries
     * the token and URL.
     */
    fun onTrimMemoryCritical() {
        if (!available || currentUrl == null) return
        mainHandler.post {
            dispatch("memory_pressure")
            stopInternal("memory_pressure")
        }
    }

    /**
     * Being posted, teardown runs after any already queued play or control work. Once the WebView
     * reference is cleared, events reach no page until attachToWebView is called again.
     */
    fun release() {
        mainHandler.post {
            currentUrl = null
            currentToken = null
            playerView.visibility = View.GONE
            playerView.player = null
            player?.removeListener(listener)
            player?.release()
            player = null
            webViewRef.clear()
            Log.i(TAG, "Native uploaded-video player released")
        }
    }

    /**
     * Returns the same instance on later calls until release sets it back to null.
     */
    private fun ensurePlayer(): ExoPlayer {
        player?.let { return it }
        return ExoPlayer.Builder(appContext).build().also { exoPlayer ->
            exoPlayer.addListener(listener)
            exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
            exoPlayer.volume = if (muted) 0f else 1f
            playerView.useController = false
            playerView.player = exoPlayer
            player = exoPlayer
        }
    }

    private fun configureSurface(objectFit: String, rotationDegrees: Int) {
        // Only "contain", in any case, selects fit; every other value, including the default
        // "cover", zooms and crops.
        playerView.resizeMode = if (objectFit.equals("contain", ignoreCase = true)) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        } else {
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }

        // Only 90, 180 and -90 are kept; 270 or -180, for example, fall back to no rotation.
        val safeRotation = when (rotationDegrees) {
            90, 180, -90 -> rotationDegrees
            else -> 0
        }

        // Without a View parent, the surface is neither sized nor rotated, although the resize
        // mode has already been set.
        val parent = playerView.parent as? android.view.View ?: return
        // Sized after layout so the parent's dimensions are known; quarter turns swap width and height.
        parent.post {
            // Existing FrameLayout params are changed in place; any other type is replaced by
            // fresh match-parent params.
            val layoutParams = (playerView.layoutParams as? FrameLayout.LayoutParams)
                ?: FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )

            if (safeRotation == 90 || safeRotation == -90) {
                // In a 1920x1080 parent, a 90 degree view is laid out 1080 wide and 1920 tall, so
                // after rotation it covers the parent.
                layoutParams.width = parent.height
                layoutParams.height = parent.width
                layoutParams.gravity = Gravity.CENTER
            } else {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                layoutParams.gravity = Gravity.CENTER
            }

            playerView.layoutParams = layoutParams
            playerView.rotation = safeRotation.toFloat()
        }
    }

    /**
     * Shared by stop() and memory pressure. The player instance is kept for the next play(), and
     * the cleared currentUrl forces that play to load afresh.
     */
    private fun stopInternal(reason: String) {
        player?.stop()
        player?.clearMediaItems()
        currentUrl = null
        currentToken = null
        playerView.visibility = View.GONE
        Log.i(TAG, "Native uploaded-video stopped: $reason")
    }

    /**
     * Position and duration are read from the player at send time. Null token or URL, and a
     * negative (unknown) duration, drop out of the JSON, and a detail key overwrites a base key of
     * the same name.
     */
    private fun dispatch(type: String, detail: JSONObject? = null) {
        val event = JSONObject().apply {
            put("type", type)
            put("token", currentToken)
            put("url", currentUrl)
            put("positionMs", player?.currentPosition ?: 0L)
            put("durationMs", player?.duration?.takeIf { it >= 0L })
            detail?.keys()?.forEach { key -> put(key, detail.opt(key)) }
        }
        // The JSON text is embedded directly as the event's detail object literal.
        val javascript = "window.dispatchEvent(new CustomEvent('$EVENT_NAME',{detail:$event}));"
        // The reference is read again inside the post because the WebView may be collected in
        // between; exceptions are logged, not rethrown.
        webViewRef.get()?.post {
            try {
                webViewRef.get()?.evaluateJavascript(javascript, null)
            } catch (error: Exception) {
                Log.w(TAG, "Failed to dispatch native playback event", error)
            }
        }
    }

    // Runs block on the main thread, waiting at most 250 ms before falling back to defaultValue.
    private fun <T> readOnMain(defaultValue: T, block: () -> T): T {
        // Posting and waiting from the main thread would always time out, since the posted block
        // cannot run until the wait ends.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        var value = defaultValue
        val latch = CountDownLatch(1)
        mainHandler.post {
            try {
                value = block()
            } finally {
                latch.countDown()
            }
        }
        // On timeout, defaultValue is returned; the posted block still runs later, and its result
        // is discarded.
        latch.await(250, TimeUnit.MILLISECONDS)
        return value
    }
}
