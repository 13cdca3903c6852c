/*
 * Drives the page-facing device bridge end to end from a Robolectric activity, calling it exactly
 * as page script would, with JSON strings in and JSON strings out. Each step writes a record
 * through the bridge and reads it back, so the manifest, inventory, media, playback state and
 * telemetry all land in one offline store. The closing cache status sums up everything written
 * before it. Later reads depend on earlier writes, so the steps must keep their order.
 */
package com.torlatia.ctv.core.bridge

import android.app.Activity
import android.webkit.WebView
import java.io.File
import java.net.URI
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NativeDeviceBridgeTest {

    @Test
    fun offlineCallsFromThePageRoundTripThroughTheStoreUnderFilesDir() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        // The bridge is attached with a null third argument. The shadow then finds it under the
        // name the page uses, and assertSame proves that attach returns that same registered
        // instance.
        val attached = NativeDeviceBridge.attach(webView, activity, null)
        val bridge = shadowOf(webView).getJavascriptInterface("TorlatiaNativeDevice") as NativeDeviceBridge
        assertSame(attached, bridge)
        assertEquals(3, bridge.getBridgeVersion())
        assertEquals(1, bridge.getContractVersion())

        // This is a bare key list, not an object, so it can be spliced into each payload below to
        // give every record the same screen and fingerprint.
        val id = """"screen_id":"screen-1","fingerprint":"fp-1""""
        val policy = """{"policy_version":"v2","delivery_mode":"loop_composer","loop_plan":""" +
            """{"plan_id":"plan-7","duration_seconds":12.5,"segments":[{"id":"s1"},{"id":"s2"}]}}"""
        assertTrue(bridge.putLoopManifestSnapshot("""{$id,"envelope":{"status":true,"data":{"playback_policy":$policy}}}"""))
        val snapshot = JSONObject(bridge.getLoopManifestSnapshot("screen-1", "fp-1"))
        // The plan's 12.5 seconds come back as 12500 ms, and its two segments as a count of 2.
        // 12500L must be a Long because getLong boxes a Long, and list equality would not match it
        // against an Int.
        assertEquals(listOf(true, "plan-7", 2, 12500L), listOf(
            snapshot.getBoolean("ok"), snapshot.getString("plan_id"),
            snapshot.getInt("segment_count"), snapshot.getLong("loop_duration_ms")
        ))
        // The stored envelope is returned whole, so fields the bridge does not summarise still
        // reach the page.
        assertEquals("v2", snapshot.getJSONObject("envelope").getJSONObject("data")
            .getJSONObject("playback_policy").getString("policy_version"))
        // The latest snapshot is looked up by fingerprint alone and finds the same plan.
        assertEquals("plan-7", JSONObject(bridge.getLatestLoopManifestSnapshot("fp-1")).getString("plan_id"))

        assertTrue(bridge.putAssetInventory("""{$id,"assets":[{"url":"https://cdn.test/a.mp4"}],"required_asset_count":2}"""))
        val inventory = JSONObject(bridge.getAssetInventory("screen-1"))
        // Two assets are required but only one is listed, so the inventory reports 1 cached and 2
        // - 1 = 1 missing.
        assertEquals(listOf(2, 1, 1), listOf("required_asset_count", "cached_asset_count", "missing_asset_count").map(inventory::getInt))
        assertEquals("https://cdn.test/a.mp4", inventory.getJSONArray("assets").getJSONObject(0).getString("url"))

        val bytes = "not really a video".toByteArray()
        val media = """{$id,"source_url":"https://cdn.test/a.mp4","content_type":"video/mp4",""" +
            """"content_base64":"${Base64.getEncoder().encodeToString(bytes)}"}"""
        // The store decodes the base64 content, writes the bytes to disk and answers with a file
        // URI and a hash.
        val stored = JSONObject(bridge.putMediaAsset(media))
        val file = File(URI(stored.getString("native_asset_url")))
        assertTrue(file.path.startsWith(File(activity.filesDir, "torlatia-native-loop-offline").path))
        assertEquals(String(bytes), file.readText())
        // A read by screen, fingerprint and source URL finds the same asset, matched on its hash.
        val fetched = JSONObject(bridge.getMediaAsset("screen-1", "fp-1", "https://cdn.test/a.mp4"))
        assertEquals(stored.getString("asset_hash"), fetched.getString("asset_hash"))
        assertEquals(1, JSONObject(bridge.getMediaAssetMap("screen-1", "fp-1")).getInt("native_media_asset_count"))

        assertTrue(bridge.putPlaybackState("""{$id,"slot_index":1,"cycle_number":4,"transition_timestamp_ms":1700000000000}"""))
        assertEquals(1, JSONObject(bridge.getPlaybackState("screen-1")).getInt("slot_index"))

        assertTrue(bridge.enqueueTelemetry("""{$id,"event_key":"e1","url":"https://api.test/events","payload":{"n":1}}"""))
        val queue = JSONObject(bridge.peekTelemetryQueue("screen-1", 10))
        assertEquals(1, queue.getJSONArray("items").getJSONObject(0).getJSONObject("payload").getInt("n"))
        // Flushing by event key removes the only queued item, so the count drops to 0.
        assertTrue(bridge.markTelemetryFlushed("screen-1", """["e1"]"""))
        assertEquals(0, JSONObject(bridge.peekTelemetryQueue("screen-1", 10)).getInt("queued_event_count"))

        // The status reflects everything above: the live manifest, 1 stored asset against 2
        // required and so 1 missing, and the emptied queue.
        val status = JSONObject(bridge.getOfflineCacheStatus("screen-1"))
        assertEquals(listOf(true, 1, 2, 1, 0), listOf(
            status.getBoolean("using_native_manifest"), status.getInt("native_media_asset_count"),
            status.getInt("native_required_asset_count"), status.getInt("native_media_missing_count"),
            status.getInt("native_queued_event_count")
        ))
        // A null screen id is rejected with invalid_identity as the reason.
        assertEquals("invalid_identity", JSONObject(bridge.getLoopManifestSnapshot(null, "fp-1")).getString("reason"))
    }
}
