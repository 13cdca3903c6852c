package com.torlatia.ctv.fire.stability

/**
 * Pure decision policy for the renderer/WebView liveness watchdog.
 *
 * This uses a two-stage response, never an immediate reload:
 *
 *   1. Probe  — once the watchdog has been eligible long enough, ask the page to
 *               evaluate a token. A live renderer acks it; a wedged one cannot.
 *   2. Recover — only if the probe times out.
 *
 * The policy is a pure state machine (no Android, no WebView) with:
 *   - grace window before the watchdog even engages
 *   - probe timeout
 *   - total recovery cap
 *   - cooldown between recoveries
 *   - terminal stop once exhausted
 */
class RendererLivenessPolicy {

    /** What the caller should do this tick. */
    sealed class Decision {
        data class Probe(val token: Long) : Decision()
        object Recover : Decision()
        object Wait : Decision()
        object Suppressed : Decision()
    }

    companion object {
        /** Watchdog waits this long after becoming eligible before engaging. */
        const val GRACE_MS = 30_000L
        /** A posted probe not acknowledged within this window is "no response". */
        const val TIMEOUT_MS = 30_000L
        /** Min gap between two consecutive recoveries. */
        const val COOLDOWN_MS = 300_000L
        /** Max recoveries allowed before the watchdog stops for good. */
        const val MAX_RECOVERIES = 3
    }

    private var seq: Long = 0
    private var pending: Long? = null
    private var sentAt = 0L
    private var eligibleSince: Long? = null
    private var lastRecovery: Long? = null
    private var recoveries = 0
    private var exhausted = false

    /** Drops any pending probe and restarts the grace window. */
    fun suspendChecks() {
        pending = null
        eligibleSince = null
    }

    /** Mark a previously posted [token] as acknowledged (alive). */
    fun acknowledge(token: Long) {
        // Tokens that don't match the pending one are ignored, so a late ack for an older probe
        // cannot clear a newer one.
        if (pending == token) pending = null
    }

    /**
     * Evaluate liveness at [now]. Resets to a fresh grace window when not
     * [eligible].
     */
    fun tick(now: Long, eligible: Boolean): Decision {
        if (exhausted) return Decision.Wait
        if (!eligible) {
            suspendChecks()
            return Decision.Wait
        }
        // The first eligible tick starts the grace window. If eligibility begins at 1_000, the
        // first probe goes out at 31_000.
        val since = eligibleSince ?: now.also { eligibleSince = it }
        if (now - since < GRACE_MS) return Decision.Wait

        val inFlight = pending
        if (inFlight != null) {
            // A probe sent at 31_000 counts as timed out from 61_000 unless it is acknowledged
            // first.
            if (now - sentAt < TIMEOUT_MS) return Decision.Wait
            // Probe timed out → the renderer is wedged.
            pending = null
            // Once three recoveries have happened, the next timeout sets exhausted, and every
            // later tick returns Wait, even after suspendChecks.
            if (recoveries >= MAX_RECOVERIES) {
                exhausted = true
                return Decision.Suppressed
            }
            val last = lastRecovery
            // Within the cooldown the timed-out probe is dropped without a recovery, and the next
            // tick posts a fresh probe.
            if (last != null && now - last < COOLDOWN_MS) return Decision.Suppressed
            recoveries += 1
            lastRecovery = now
            // Begin a fresh grace window after recovery.
            eligibleSince = now
            return Decision.Recover
        }

        // No probe in flight → post one.
        seq += 1
        pending = seq
        sentAt = now
        return Decision.Probe(seq)
    }
}
