/*
 * Exposes the offline loop store to the signage page's JavaScript. Each method is a thin
 * pass-through that maps null arguments to empty strings and returns the store's Boolean or JSON
 * string unchanged. attach builds the bridge, falling back to the store for the activity when none
 * is given, and registers it on the WebView under one fixed name. The page can read the two
 * version numbers to check that it speaks the same contract.
 */
package com.torlatia.ctv.core.bridge

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.torlatia.ctv.core.offline.NativeLoopOfflineContract
import com.torlatia.ctv.core.offline.NativeLoopOfflineStore

/**
 * The page's JavaScript interface to this device, attached as `TorlatiaNativeDevice`. Its offline
 * calls hand the page's JSON to NativeLoopOfflineStore and answer with the store's results as they
 * are, so the page keeps its loop manifest, cached media, playback position and telemetry queue
 * across network loss and restarts. A null argument from JS counts as an empty string, which the
 * store refuses.
 */
class NativeDeviceBridge private constructor(
    private val offlineStore: NativeLoopOfflineStore
) {
    /**
     * Always returns true, so the page can tell the interface is attached just by calling it.
     */
    @JavascriptInterface fun isAvailable(): Boolean = true

    @JavascriptInterface
    fun getBridgeVersion(): Int = NativeLoopOfflineContract.BRIDGE_VERSION

    @JavascriptInterface
    fun getContractVersion(): Int = NativeLoopOfflineContract.CONTRACT_VERSION

    /**
     * Boolean results report whether the store accepted the JSON. The bridge adds no checks of its
     * own.
     */
    @JavascriptInterface
    fun putLoopManifestSnapshot(json: String?): Boolean =
        offlineStore.putLoopManifestSnapshot(json.orEmpty())

    @JavascriptInterface
    fun getLoopManifestSnapshot(screenId: String?, fingerprint: String?): String =
        offlineStore.getLoopManifestSnapshot(screenId.orEmpty(), fingerprint.orEmpty())

    @JavascriptInterface
    fun getLatestLoopManifestSnapshot(fingerprint: String?): String =
        offlineStore.getLatestLoopManifestSnapshot(fingerprint.orEmpty())

    @JavascriptInterface
    fun putAssetInventory(json: String?): Boolean = offlineStore.putAssetInventory(json.orEmpty())

    @JavascriptInterface
    fun getAssetInventory(screenId: String?): String = offlineStore.getAssetInventory(screenId.orEmpty())

    /**
     * Unlike the other put calls, this returns the store's string reply rather than a Boolean.
     */
    @JavascriptInterface
    fun putMediaAsset(json: String?): String = offlineStore.putMediaAsset(json.orEmpty())

    @JavascriptInterface
    fun getMediaAsset(screenId: String?, fingerprint: String?, sourceUrl: String?): String =
        offlineStore.getMediaAsset(screenId.orEmpty(), fingerprint.orEmpty(), sourceUrl.orEmpty())

    @JavascriptInterface
    fun getMediaAssetMap(screenId: String?, fingerprint: String?): String =
        offlineStore.getMediaAssetMap(screenId.orEmpty(), fingerprint.orEmpty())

    @JavascriptInterface
    fun putPlaybackState(json: String?): Boolean = offlineStore.putPlaybackState(json.orEmpty())

    @JavascriptInterface
    fun getPlaybackState(screenId: String?): String = offlineStore.getPlaybackState(screenId.orEmpty())

    @JavascriptInterface
    fun enqueueTelemetry(json: String?): Boolean = offlineStore.enqueueTelemetry(json.orEmpty())

    /**
     * maxItems is passed to the store unchanged, with no bound set here.
     */
    @JavascriptInterface
    fun peekTelemetryQueue(screenId: String?, maxItems: Int): String =
        offlineStore.peekTelemetryQueue(screenId.orEmpty(), maxItems)

    /**
     * Takes the event keys as JSON text, as the page sends them, and leaves the parsing to the
     * store.
     */
    @JavascriptInterface
    fun markTelemetryFlushed(screenId: String?, eventKeysJson: String?): Boolean =
        offlineStore.markTelemetryFlushed(screenId.orEmpty(), eventKeysJson.orEmpty())

    @JavascriptInterface
    fun getOfflineCacheStatus(screenId: String?): String =
        offlineStore.getOfflineCacheStatus(screenId.orEmpty())

    companion object {
        const val JS_INTERFACE_NAME = "TorlatiaNativeDevice"

        /**
         * Attaches a new bridge to webView. Without an offlineStore, the bridge uses the store
         * under the activity's files dir.
         */
        @JvmStatic
        fun attach(
            webView: WebView,
            activity: Activity,
            offlineStore: NativeLoopOfflineStore?
        ): NativeDeviceBridge {
            // An object added with addJavascriptInterface only appears to JavaScript after the
            // page next loads or reloads, so attach has to run before the page is loaded.
            val bridge = NativeDeviceBridge(offlineStore ?: NativeLoopOfflineStore.forContext(activity))
            webView.addJavascriptInterface(bridge, JS_INTERFACE_NAME)
            return bridge
        }
    }
}
