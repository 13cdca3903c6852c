/*
 * Tests the offline store directly, against a temporary folder and a clock the test controls. The
 * store reads the time through the lambda it is given, so each test moves time forward by changing
 * now and then checks what the store still serves. The tests cover the 72-hour freshness window
 * for manifests, media and telemetry, the identity check on manifests, the media size limit and
 * the telemetry queue cap.
 */
package com.torlatia.ctv.core.offline

import java.io.File
import java.net.URI
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NativeLoopOfflineStoreTest {
    @get:Rule val folder = TemporaryFolder()
    private var now = 1_700_000_000_000L
    /**
     * lazy defers construction until the TemporaryFolder rule has created its root. A plain
     * initializer would run before the rule applies.
     */
    private val store by lazy { NativeLoopOfflineStore(folder.root) { now } }
    private val hours72 = 72 * 60 * 60 * 1000L

    /**
     * Builds a minimal manifest whose policy has a loop plan with one segment. Any extra text is
     * spliced in after the identity fields.
     */
    private fun manifest(screenId: String, fingerprint: String, extra: String = "") =
        """{"screen_id":"$screenId","fingerprint":"$fingerprint"$extra,"envelope":{"data":{"playback_policy":""" +
            """{"version":"v2","delivery_mode":"loop_composer","loop_plan":{"segments":[{}]}}}}}"""

    private fun media(url: String, bytes: ByteArray, extra: String = "") =
        """{"screen_id":"s","fingerprint":"f","source_url":"$url"$extra,""" +
            """"content_base64":"${Base64.getEncoder().encodeToString(bytes)}"}"""

    private fun reason(json: String) = JSONObject(json).optString("reason")

    @Test
    fun snapshotsGoStaleAfter72HoursAndExpiredOnesAreRefused() {
        val savedAt = now
        assertTrue(store.putLoopManifestSnapshot(manifest("s", "f")))
        // One millisecond before 72 hours, the snapshot is still served.
        now += hours72 - 1
        assertTrue(JSONObject(store.getLoopManifestSnapshot("s", "f")).getBoolean("ok"))
        // At exactly 72 hours it turns stale, and the reply still carries the time it was saved.
        now += 1
        val stale = JSONObject(store.getLoopManifestSnapshot("s", "f"))
        assertEquals(listOf("stale", savedAt), listOf(stale.getString("reason"), stale.getLong("saved_at_ms")))
        // The latest-by-fingerprint lookup does not return a stale snapshot.
        assertEquals("miss", reason(store.getLatestLoopManifestSnapshot("f")))
        assertFalse(JSONObject(store.getOfflineCacheStatus("s")).getBoolean("using_native_manifest"))
        // An expiry equal to the current time already counts as expired, so the write is refused.
        assertFalse(store.putLoopManifestSnapshot(manifest("s", "f", ""","expires_at_ms":$now""")))
    }

    @Test
    fun aSnapshotIsServedOnlyForItsOwnScreenAndFingerprint() {
        // "a|b" + "c" and "a" + "b|c" share a file name; the stored identity tells them apart.
        assertTrue(store.putLoopManifestSnapshot(manifest("a|b", "c")))
        // Looking up a|b|c under the other split is refused rather than served.
        assertEquals("identity_mismatch", reason(store.getLoopManifestSnapshot("a", "b|c")))
        assertTrue(JSONObject(store.getLoopManifestSnapshot("a|b", "c")).getBoolean("ok"))
        // A different fingerprint finds nothing.
        assertEquals("miss", reason(store.getLoopManifestSnapshot("a|b", "other")))
    }

    @Test
    fun mediaIsRefusedOverTheSizeLimitOrExpiredAndDroppedWhenStaleOrTruncated() {
        // One byte over 50 MiB is refused.
        assertEquals("media_asset_too_large", reason(store.putMediaAsset(media("u", ByteArray(50 * 1024 * 1024 + 1)))))
        assertEquals("stale", reason(store.putMediaAsset(media("u", byteArrayOf(1), ""","expires_at_ms":$now"""))))

        assertTrue(JSONObject(store.putMediaAsset(media("u1", byteArrayOf(1, 2, 3)))).getBoolean("ok"))
        now += hours72
        // At 72 hours the media is reported stale_or_missing. That read also drops it, so the next
        // read is a plain miss.
        assertEquals("stale_or_missing", reason(store.getMediaAsset("s", "f", "u1")))
        assertEquals("miss", reason(store.getMediaAsset("s", "f", "u1")))

        val stored = JSONObject(store.putMediaAsset(media("u2", byteArrayOf(1, 2, 3))))
        // Cutting the stored file from 3 bytes to 2 makes the next read fail the same way a stale
        // one does.
        File(URI(stored.getString("native_asset_url"))).writeBytes(byteArrayOf(1, 2))
        assertEquals("stale_or_missing", reason(store.getMediaAsset("s", "f", "u2")))
    }

    @Test
    fun theTelemetryQueueKeepsTheNewest2160UnexpiredItemsUntilFlushed() {
        fun item(key: String, extra: String = "") =
            """{"screen_id":"s","fingerprint":"f","event_key":"$key","url":"https://api.test/e","payload":{}$extra}"""
        // The item is already expired at enqueue, so it is refused.
        assertFalse(store.enqueueTelemetry(item("expired", ""","expires_at_ms":$now""")))
        // 2161 items go against a cap of 2160, so the oldest, e0, is dropped.
        repeat(2161) { assertTrue(store.enqueueTelemetry(item("e$it"))) }
        val queue = JSONObject(store.peekTelemetryQueue("s", 0))
        assertEquals(2160, queue.getInt("queued_event_count"))
        assertEquals("e1", queue.getJSONArray("items").getJSONObject(0).getString("event_key"))
        // A limit of 0 still returns one item, the oldest left, e1.
        assertEquals(1, queue.getJSONArray("items").length())

        now += 1000
        // An empty key list flushes nothing and returns false.
        assertFalse(store.markTelemetryFlushed("s", "[]"))
        // Keys may also come wrapped in an object under event_keys.
        assertTrue(store.markTelemetryFlushed("s", """{"event_keys":["e1","e2"]}"""))
        val flushed = JSONObject(store.peekTelemetryQueue("s", 1))
        // 2160 - 2 = 2158, and the flush time is the clock's current value.
        assertEquals(2158, flushed.getInt("queued_event_count"))
        assertEquals(now, flushed.getLong("last_flush_at_ms"))
        assertEquals("e3", flushed.getJSONArray("items").getJSONObject(0).getString("event_key"))

        now += hours72
        // After another 72 hours, every queued item has expired.
        assertEquals(0, JSONObject(store.peekTelemetryQueue("s", 1)).getInt("queued_event_count"))
    }
}
