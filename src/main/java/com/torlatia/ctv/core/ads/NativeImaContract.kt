package com.torlatia.ctv.core.ads

import kotlin.math.roundToInt

/**
 * Pure, platform-free contract logic for native IMA ad playback,
 * kept in plain Kotlin so it can be tested without an Android runtime
 * or the IMA SDK on the classpath.
 */
object NativeImaContract {

    /** Version of the native bridge contract. */
    const val BRIDGE_VERSION = 2

    /**
     * The default lies inside the 1–30 s clamp range. Zero or negative requests get 8000, 500
     * becomes 1000, and 45000 becomes 30000.
     */
    private const val DEFAULT_VAST_LOAD_TIMEOUT_MS = 8000L
    private const val MIN_VAST_LOAD_TIMEOUT_MS = 1000L
    private const val MAX_VAST_LOAD_TIMEOUT_MS = 30000L

    /** VPAID MIME type, never advertised for native requests. */
    private const val VPAID_MIME_TYPE = "application/javascript"

    /**
     * Stable HTML5-protocol event keys for the native SDK event names the
     * bridge forwards. Note native `COMPLETED` maps to the `COMPLETE` key,
     * not to `ALL_ADS_COMPLETED`, and `CLICKED` maps to `CLICK`.
     * A name with no key must not be forwarded.
     */
    private val HTML5_EVENT_KEYS: Map<String, String> = mapOf(
        "LOADED" to "LOADED",
        "STARTED" to "STARTED",
        "FIRST_QUARTILE" to "FIRST_QUARTILE",
        "MIDPOINT" to "MIDPOINT",
        "THIRD_QUARTILE" to "THIRD_QUARTILE",
        "COMPLETED" to "COMPLETE",
        "ALL_ADS_COMPLETED" to "ALL_ADS_COMPLETED",
        "CONTENT_PAUSE_REQUESTED" to "CONTENT_PAUSE_REQUESTED",
        "CONTENT_RESUME_REQUESTED" to "CONTENT_RESUME_REQUESTED",
        "SKIPPED" to "SKIPPED",
        "SKIPPABLE_STATE_CHANGED" to "SKIPPABLE_STATE_CHANGED",
        "CLICKED" to "CLICK",
        "PAUSED" to "PAUSED",
        "RESUMED" to "RESUMED",
        "AD_BUFFERING" to "AD_BUFFERING",
        "LOG" to "LOG",
    )

    /**
     * The HTML5 protocol event KEY for a native SDK event name, or null when
     * there is no mapping — the caller must drop such events rather than
     * forward them under a wrong key.
     */
    fun html5EventKey(nativeEventName: String): String? = HTML5_EVENT_KEYS[nativeEventName]

    /**
     * The VAST load timeout in milliseconds, as a float: the requested value
     * clamped to 1–30 s, or 8 s when unset (zero or negative).
     */
    fun vastLoadTimeoutMs(requestedMs: Long): Float =
        (if (requestedMs <= 0L) DEFAULT_VAST_LOAD_TIMEOUT_MS
        else requestedMs.coerceIn(MIN_VAST_LOAD_TIMEOUT_MS, MAX_VAST_LOAD_TIMEOUT_MS)).toFloat()

    /**
     * The MIME types advertised for native requests: the requested types,
     * trimmed, with blanks and the VPAID MIME type (case-insensitive)
     * removed, and duplicates dropped.
     */
    fun nativeMimeTypes(requested: List<String>): List<String> =
        requested.map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals(VPAID_MIME_TYPE, ignoreCase = true) }
            .distinct()

    /**
     * A tag URL is requestable for native mode only if it starts with an
     * `https://` or `http://` scheme (case-sensitive).
     */
    fun isRequestableTagUrl(url: String?): Boolean =
        url != null && (url.startsWith("https://") ||
            url.startsWith("http://"))

    /**
     * Seconds of ad remaining, or -1 when duration is unknown, so
     * unknown-duration streams never read as "0 s left".
     */
    fun remainingSeconds(positionMs: Long, durationMs: Long): Double =
        if (durationMs <= 0L) -1.0 else (durationMs - positionMs).coerceAtLeast(0L).toDouble() / 1000.0

    /** Maximum accepted length of a secure signal. */
    const val MAX_SECURE_SIGNAL_LENGTH = 4096

    /**
     * The secure signal value normalized for the native SDK: a malformed
     * value is dropped rather than fed to the setter. Returns the trimmed
     * value when it is non-empty, at most [MAX_SECURE_SIGNAL_LENGTH] chars,
     * and made only of printable non-space ASCII; otherwise null.
     */
    fun secureSignalOf(value: String?): String? {
        // Null and whitespace-only values both end up null, one here and one on the next check.
        val t = value?.trim() ?: return null
        // The length limit is checked after trimming, so surrounding spaces don't count toward
        // 4096.
        if (t.isEmpty() || t.length > MAX_SECURE_SIGNAL_LENGTH) return null
        // '!'..'~' covers printable ASCII without space. Inner spaces, tabs, control characters or
        // any non-ASCII char reject the whole value rather than being stripped.
        return if (t.all { it in '\u0021'..'\u007e' }) t else null
    }

    /**
     * The muted flag the native side declares: true when EITHER the overlay
     * is muted or the system stream is silent.
     */
    fun declareMuted(overlayMuted: Boolean, streamSilent: Boolean): Boolean =
        overlayMuted || streamSilent

    /**
     * Whether the ad stream's output is silent: muted, zero volume, or a
     * non-positive stream max (treated as silent rather than divided by).
     */
    fun isStreamSilent(streamVolume: Int, streamMax: Int, streamMuted: Boolean): Boolean =
        streamMuted || streamMax <= 0 || streamVolume <= 0

    /** The Android television UI mode type. */
    const val UI_MODE_TYPE_TELEVISION = 4

    /** Whether the current UI mode type is the Android TV one. */
    fun isTelevisionUiMode(currentModeType: Int): Boolean =
        currentModeType == UI_MODE_TYPE_TELEVISION

    /**
     * A native AdError code number as the bridge's numeric `errorCode`:
     * only 3-digit codes (100–999) pass; anything else becomes -1.
     */
    fun vastErrorCodeOf(errorCodeNumber: Int): Int =
        if (errorCodeNumber in 100..999) errorCodeNumber else -1

    /**
     * The effective overlay volume as 0–100: the player's software volume
     * times the stream's hardware volume fraction, computed as floats so it
     * doesn't round to zero. A muted or silent stream gives 0.
     */
    fun effectiveVolumePercent(
        playerVolume: Float,
        streamVolume: Int,
        streamMax: Int,
        streamMuted: Boolean,
    ): Int {
        // Returning early here means streamMax is positive before the division below, so there is
        // no divide-by-zero.
        if (streamMuted || streamMax <= 0 || streamVolume <= 0) return 0
        // coerceIn lets NaN through, so a NaN player volume is mapped to 0 first.
        val player = (if (playerVolume.isNaN()) 0f else playerVolume).coerceIn(0f, 1f)
        // This is float division, since integer 7 / 15 would give 0. A stream volume above its max
        // is clamped to a ratio of 1.
        val ratio = (streamVolume.toFloat() / streamMax).coerceIn(0f, 1f)
        // For example, player 0.5 and stream 7 of 15 give 0.5 × 0.4667 × 100 = 23.33, which rounds
        // to 23.
        return (player * ratio * 100).roundToInt().coerceIn(0, 100)
    }
}
