/*
 * Decides when a rejected capability write should trigger a token reissue, allowing one reissue at
 * a time with an exponential backoff between them. shouldRefresh claims the single in-flight slot
 * for a listed reason once the backoff deadline has passed. onRefreshCompleted frees that slot and
 * sets the next deadline. Each true result must be followed by onRefreshCompleted, or every later
 * refresh is refused.
 */
package com.torlatia.ctv.fire.auth

internal class CapabilityAuthRecovery(
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val firstRetryDelayMs: Long = DEFAULT_FIRST_RETRY_DELAY_MS,
    private val maxRetryDelayMs: Long = DEFAULT_MAX_RETRY_DELAY_MS
) {
    private var nextAttemptAllowedAtMs = 0L
    private var reissueInFlight = false
    private var currentRetryDelayMs = firstRetryDelayMs

    @Synchronized
    fun shouldRefresh(rejectionReason: String?): Boolean {
        val reason = rejectionReason?.trim().orEmpty()
        // A null or blank reason is treated as an accepted write, so the backoff restarts from the
        // first delay.
        if (reason.isEmpty()) {
            currentRetryDelayMs = firstRetryDelayMs
            nextAttemptAllowedAtMs = 0L
            return false
        }
        if (reason !in REFRESHABLE_REASONS || reissueInFlight) {
            return false
        }
        val now = nowMs()
        if (now < nextAttemptAllowedAtMs) {
            return false
        }
        reissueInFlight = true
        return true
    }

    @Synchronized
    fun onRefreshCompleted() {
        if (!reissueInFlight) {
            return
        }
        reissueInFlight = false
        // The delay doubles only after it is used: with the defaults, the gaps run 30s, 60s, 120s
        // and so on, capped at 30 minutes.
        nextAttemptAllowedAtMs = nowMs() + currentRetryDelayMs
        currentRetryDelayMs = (currentRetryDelayMs * 2).coerceAtMost(maxRetryDelayMs)
    }

    @Synchronized
    internal fun retryDelayMsForTest(): Long = currentRetryDelayMs

    @Synchronized
    internal fun nextAttemptAtMsForTest(): Long = nextAttemptAllowedAtMs

    companion object {
        const val CAPABILITY_REJECTION_FIELD = "capabilityWriteRejectedReason"

        const val DEFAULT_FIRST_RETRY_DELAY_MS = 30_000L
        const val DEFAULT_MAX_RETRY_DELAY_MS = 30 * 60_000L

        internal val REFRESHABLE_REASONS = setOf(
            "device_token_required",
            "invalid_device_token",
            "device_not_found",
            "device_identity_mismatch",
            "device_token_subject_mismatch",
            "screen_id_required",
            "device_not_bound_to_screen",
            "device_screen_mismatch",
            "capability_auth_failed"
        )

        internal fun shouldResolveBinding(screenId: String?, deviceToken: String?, forced: Boolean = false): Boolean {
            // Binding is resolved when forced, or when either value is null or blank.
            return forced || screenId.isNullOrBlank() || deviceToken.isNullOrBlank()
        }
    }
}
