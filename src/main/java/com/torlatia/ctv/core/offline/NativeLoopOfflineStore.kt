/*
 * Keeps an on-disk offline cache for looping screen playback under one root directory: loop
 * manifest snapshots, asset inventories, media bytes with their metadata, playback state and a
 * telemetry queue per screen. Public methods take and return JSON strings. Reads answer with an
 * object carrying "ok": true or a miss object from missJson with "ok": false and a reason.
 * Exceptions are caught by runCatching and turned into false or a read or write error. Each record
 * lives in a file named by the SHA-256 hex of its identity, so a repeated put replaces the earlier
 * record. Every expiry check uses the injected nowMs clock.
 */
package com.torlatia.ctv.core.offline

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The root and its subdirectories need not exist at construction; writeJson and writeBytes create
 * parent directories on the first write. Until then listFiles returns null, so scans yield null or
 * an empty list instead of throwing.
 */
class NativeLoopOfflineStore(
    private val rootDir: File,
    private val nowMs: () -> Long = { System.currentTimeMillis() }
) {
    // Each store gets its own subdirectory, so hashed file names from different stores never
    // collide, even when the same identity string is hashed.
    private val manifestDir = File(rootDir, "manifests")
    private val assetDir = File(rootDir, "asset-inventory")
    private val mediaMetadataDir = File(rootDir, "media-metadata")
    // Holds the raw .bin files, each paired with a .json file of the same hash name in
    // mediaMetadataDir; the two are written and deleted together.
    private val mediaBytesDir = File(rootDir, "media-bytes")
    private val playbackDir = File(rootDir, "playback-state")
    // Holds one queue document per screen id, shared by all fingerprints of that screen.
    private val queueDir = File(rootDir, "telemetry-queue")

    // Returns false when the JSON is malformed or when parseManifestSnapshot rejects it, for
    // example for a wrong policy version, an empty loop plan or an expiry already passed.
    fun putLoopManifestSnapshot(json: String): Boolean {
        return runCatching {
            // runCatching is inline, so this return false leaves putLoopManifestSnapshot itself,
            // not only the lambda.
            val snapshot = parseManifestSnapshot(JSONObject(json)) ?: return false
            val file = manifestFile(snapshot.screenId, snapshot.fingerprint)
            writeJson(file, snapshot.toJson(false))
            true
        }.getOrDefault(false)
    }

    // Looks up one exact screen and fingerprint pair; an expired snapshot is reported as "stale"
    // but its file is not deleted.
    fun getLoopManifestSnapshot(screenId: String, fingerprint: String): String {
        return runCatching {
            val normalizedScreenId = screenId.trim()
            val normalizedFingerprint = fingerprint.trim()
            if (normalizedScreenId.isEmpty() || normalizedFingerprint.isEmpty()) {
                return missJson("invalid_identity", normalizedScreenId.takeIf { it.isNotEmpty() })
            }

            // A file that is missing or cannot be parsed yields null from readJson or fromJson,
            // and both cases are reported as a plain "miss".
            val snapshot = readJson(manifestFile(normalizedScreenId, normalizedFingerprint))
                ?.let(NativeLoopManifestSnapshot::fromJson)
                ?: return missJson("miss", normalizedScreenId)

            // The file name is only a hash, so the identity stored inside the file is compared
            // again before it is trusted as a match.
            if (snapshot.screenId != normalizedScreenId || snapshot.fingerprint != normalizedFingerprint) {
                return missJson("identity_mismatch", normalizedScreenId)
            }
            // Expiry is inclusive: when expiresAtMs equals the current time the snapshot already
            // counts as stale.
            if (snapshot.expiresAtMs <= nowMs()) {
                return missJson("stale", normalizedScreenId, snapshot.savedAtMs)
            }

            responseJson(snapshot.toJson()).apply {
                put("source", "native")
                // Age is floored at zero for a saved time in the future; saved 10_000 with now
                // 9_500 reports 0, not -500.
                put("age_ms", (nowMs() - snapshot.savedAtMs).coerceAtLeast(0L))
            }.toString()
        }.getOrElse {
            // The normalized values are out of scope inside getOrElse, so the screen id is trimmed
            // again here.
            missJson("read_error", screenId.trim().takeIf { it.isNotEmpty() })
        }
    }

    // Scans manifests of every screen and returns the newest unexpired one that carries this
    // fingerprint, whichever screen saved it.
    fun getLatestLoopManifestSnapshot(fingerprint: String): String {
        return runCatching {
            val normalizedFingerprint = fingerprint.trim()
            if (normalizedFingerprint.isEmpty()) {
                return missJson("invalid_identity")
            }

            val snapshot = latestValidManifestForFingerprint(normalizedFingerprint)
                ?: return missJson("miss")

            responseJson(snapshot.toJson()).apply {
                put("source", "native")
                put("lookup", "latest_by_fingerprint")
                put("age_ms", (nowMs() - snapshot.savedAtMs).coerceAtLeast(0L))
            }.toString()
        }.getOrElse {
            missJson("read_error")
        }
    }

    // No expiry is applied to inventories. A malformed "assets" value makes JSONArray throw, which
    // ends in false.
    fun putAssetInventory(json: String): Boolean {
        return runCatching {
            val inventory = parseAssetInventory(JSONObject(json)) ?: return false
            val file = assetFile(inventory.screenId, inventory.fingerprint)
            writeJson(file, inventory.toJson(false))
            true
        }.getOrDefault(false)
    }

    // Picks the inventory with the newest updatedAtMs across all fingerprints of the screen, with
    // no expiry filter.
    fun getAssetInventory(screenId: String): String {
        return runCatching {
            val normalizedScreenId = screenId.trim()
            if (normalizedScreenId.isEmpty()) {
                return missJson("invalid_screen_id")
            }

            val inventory = latestAssetInventory(normalizedScreenId)
                ?: return missJson("miss", normalizedScreenId)

            responseJson(inventory.toJson()).toString()
        }.getOrElse {
            missJson("read_error", screenId.trim().takeIf { it.isNotEmpty() })
        }
    }

    // Unlike the other puts, this returns a JSON string, so the caller receives the file URI of
    // the stored bytes or a miss with a reason. Snake_case keys are tried before their
    // alternatives.
    fun putMediaAsset(json: String): String {
        return runCatching {
            val payload = JSONObject(json)
            val screenId = payload.optNonBlankString("screen_id")
                ?: payload.optNonBlankString("screenId")
                ?: return missJson("invalid_screen_id")
            val fingerprint = payload.optNonBlankString("fingerprint")
                ?: return missJson("invalid_identity", screenId)
            val sourceUrl = payload.optNonBlankString("source_url")
                ?: payload.optNonBlankString("url")
                ?: return missJson("invalid_media_url", screenId)
            val contentBase64 = payload.optNonBlankString("content_base64")
                ?: payload.optNonBlankString("contentBase64")
                ?: return missJson("invalid_media_bytes", screenId)
            // decodeBase64Bytes returns null for undecodable input, which is reported the same way
            // as absent content.
            val bytes = decodeBase64Bytes(contentBase64)
                ?: return missJson("invalid_media_bytes", screenId)
            if (bytes.isEmpty()) {
                return missJson("empty_media_bytes", screenId)
            }
            // 50 MiB per asset
            if (bytes.size > NativeLoopOfflineContract.MEDIA_ASSET_MAX_BYTES) {
                return missJson("media_asset_too_large", screenId)
            }

            // When stored_at_ms is not accepted by optPositiveLong, the current clock is used
            // instead.
            val storedAtMs = payload.optPositiveLong("stored_at_ms") ?: nowMs()
            // Defaults to 72 hours after storing.
            val expiresAtMs = payload.optPositiveLong("expires_at_ms")
                ?: (storedAtMs + NativeLoopOfflineContract.MEDIA_CACHE_TTL_MS)
            // An expiry that has already passed is refused before anything reaches disk.
            if (expiresAtMs <= nowMs()) {
                return missJson("stale", screenId, storedAtMs)
            }

            // The same screen, fingerprint and URL always map to the same file, so storing again
            // overwrites the earlier bytes.
            val file = mediaBytesFile(screenId, fingerprint, sourceUrl)
            // byteCount is the decoded length. isValidMediaAsset later compares it with the file
            // length, so a truncated or replaced file stops counting as valid. Priority is floored
            // at 1 and defaults to 3. Lower numbers are kept longer by pruneMediaCache and listed
            // first by validMediaAssets.
            val asset = NativeCachedMediaAsset(
                version = payload.optInt("version", 1),
                screenId = screenId,
                fingerprint = fingerprint,
                sourceUrl = sourceUrl,
                urlHash = sha256(sourceUrl),
                contentType = payload.optNullableString("content_type")
                    ?: payload.optNullableString("mime_type"),
                byteCount = bytes.size.toLong(),
                storedAtMs = storedAtMs,
                expiresAtMs = expiresAtMs,
                priority = payload.optInt("priority", 3).coerceAtLeast(1),
                role = payload.optNullableString("role"),
                assetHash = sha256Bytes(bytes)
            )
            // Bytes are written before the metadata, so any metadata file written here points at
            // bytes that are already complete on disk.
            writeBytes(file, bytes)
            writeJson(mediaMetadataFile(screenId, fingerprint, sourceUrl), asset.toJson())
            // Pruning runs after the write, so the new asset counts toward the total cache size
            // and can itself be chosen for eviction.
            pruneMediaCache()
            // Better-priority assets filling the cache may have evicted this one at once.
            if (!file.exists()) return missJson("evicted", screenId, storedAtMs)
            responseJson(asset.toJson(nativeAssetUrl(file))).toString()
        }.getOrElse {
            // This error carries no screen id, because parsing may have failed before one was
            // read.
            missJson("write_error")
        }
    }

    // First tries the exact identity through a direct hashed file lookup. It then falls back to a
    // copy of the same URL cached under another fingerprint of the screen.
    fun getMediaAsset(screenId: String, fingerprint: String, sourceUrl: String): String {
        return runCatching {
            val normalizedScreenId = screenId.trim()
            val normalizedFingerprint = fingerprint.trim()
            val normalizedSourceUrl = sourceUrl.trim()
            if (normalizedScreenId.isEmpty() || normalizedFingerprint.isEmpty()) {
                return missJson("invalid_identity", normalizedScreenId.takeIf { it.isNotEmpty() })
            }
            if (normalizedSourceUrl.isEmpty()) {
                return missJson("invalid_media_url", normalizedScreenId)
            }

            val asset = readMediaAsset(normalizedScreenId, normalizedFingerprint, normalizedSourceUrl)
            if (asset != null) {
                // The path is rebuilt from the identity stored in the metadata, so the validity
                // check looks at the bytes that the metadata actually describes.
                val file = mediaBytesFile(asset.screenId, asset.fingerprint, asset.sourceUrl)
                if (isValidMediaAsset(asset, file)) {
                    return responseJson(asset.toJson(nativeAssetUrl(file))).toString()
                }
                // An exact entry that is expired, missing or the wrong size is deleted, both
                // metadata and bytes, before the fallback search.
                deleteMediaAsset(asset)
            }

            // validMediaAssets sorts by priority ascending and then newest first. firstOrNull
            // therefore takes the best-priority, most recent copy of this URL under a different
            // fingerprint.
            val fallback = validMediaAssets(normalizedScreenId)
                .firstOrNull { cached ->
                    cached.sourceUrl == normalizedSourceUrl && cached.fingerprint != normalizedFingerprint
                }
            if (fallback != null) {
                return responseJson(
                    fallback.toJson(
                        nativeAssetUrl(
                            mediaBytesFile(fallback.screenId, fallback.fingerprint, fallback.sourceUrl)
                        )
                    )
                ).apply {
                    // These fields tell the caller the bytes belong to another fingerprint than
                    // the one requested.
                    put("lookup", "screen_fingerprint_fallback")
                    put("requested_fingerprint", normalizedFingerprint)
                }.toString()
            }

            // "miss" means no metadata existed for the exact identity. "stale_or_missing" means it
            // existed but failed validation and has just been deleted; its stored time is still
            // reported.
            missJson(
                reason = if (asset == null) "miss" else "stale_or_missing",
                screenId = normalizedScreenId,
                savedAtMs = asset?.storedAtMs
            )
        }.getOrElse {
            missJson("read_error", screenId.trim().takeIf { it.isNotEmpty() })
        }
    }

    fun getMediaAssetMap(screenId: String, fingerprint: String): String {
        return runCatching {
            val normalizedScreenId = screenId.trim()
            val normalizedFingerprint = fingerprint.trim()
            if (normalizedScreenId.isEmpty() || normalizedFingerprint.isEmpty()) {
                return missJson("invalid_identity", normalizedScreenId.takeIf { it.isNotEmpty() })
            }

            // validMediaAssets prunes the cache on every call, so the fallback lookup below prunes
            // a second time.
            val exactAssets = validMediaAssets(normalizedScreenId, normalizedFingerprint)
            val assets = if (exactAssets.isNotEmpty()) {
                exactAssets
            } else {
                validMediaAssets(normalizedScreenId)
            }

            val response = JSONObject().apply {
                put("version", 1)
                put("screen_id", normalizedScreenId)
                put("fingerprint", normalizedFingerprint)
                // The fallback markers appear only when the exact fingerprint had nothing and
                // other fingerprints did. When both are empty the response still has ok true, a
                // count of 0 and no lookup key.
                if (exactAssets.isEmpty() && assets.isNotEmpty()) {
                    put("lookup", "screen_fingerprint_fallback")
                    put("requested_fingerprint", normalizedFingerprint)
                }
                put("native_media_asset_count", assets.size)
                // Sums the byteCount from metadata. For assets that passed validation this equals
                // the length of each file.
                put("native_media_bytes", assets.fold(0L) { sum, asset -> sum + asset.byteCount })
                put("assets", JSONArray().apply {
                    assets.forEach { asset ->
                        put(asset.toJson(nativeAssetUrl(mediaBytesFile(asset.screenId, asset.fingerprint, asset.sourceUrl))))
                    }
                })
            }
            responseJson(response).toString()
        }.getOrElse {
            missJson("read_error", screenId.trim().takeIf { it.isNotEmpty() })
        }
    }

    // A negative slotIndex is refused. State is stored per screen and fingerprint, so each
    // fingerprint keeps its own latest state.
    fun putPlaybackState(json: String): Boolean {
        return runCatching {
            val state = NativePlaybackState.fromJson(JSONObject(json)) ?: return false
            if (state.slotIndex < 0) return false
            val file = playbackFile(state.screenId, state.fingerprint)
            writeJson(file, state.toJson())
            true
        }.getOrDefault(false)
    }

    // Returns the state with the newest transitionTimestampMs across all fingerprints of the
    // screen.
    fun getPlaybackState(screenId: String): String {
        return runCatching {
            val normalizedScreenId = screenId.trim()
            if (normalizedScreenId.isEmpty()) {
                return missJson("invalid_screen_id")
            }

            val state = latestPlaybackState(normalizedScreenId)
                ?: return missJson("miss", normalizedScreenId)

            responseJson(state.toJson()).toString()
        }.getOrElse {
            missJson("read_error", screenId.trim().takeIf { it.isNotEmpty() })
        }
    }

    // An item whose eventKey is already queued replaces the old entry and moves to the end.
    // pruneQueue then drops expired items and keeps only the last TELEMETRY_QUEUE_LIMIT entries.
    // With a full queue, adding a new key drops the entry at the front.
    fun enqueueTelemetry(json: String): Boolean {
        return runCatching {
            val item = parseTelemetryQueueItem(JSONObject(json)) ?: return false
            // An item that has already expired is refused and the queue file is left untouched.
            if (item.expiresAtMs <= nowMs()) return false
            val document = readQueueDocument(item.screenId)
            val nextItems = queueItems(document)
                .filterNot { existing -> existing.eventKey == item.eventKey }
                .plus(item)
                .let(::pruneQueue)
            writeQueueDocument(
                screenId = item.screenId,
                items = nextItems,
                lastFlushAtMs = document.optLong("last_flush_at_ms", 0L).takeIf { it > 0L }
            )
            true
        }.getOrDefault(false)
    }

    // Reads the queue without removing anything; items leave only through markTelemetryFlushed,
    // expiry or the size limit.
    fun peekTelemetryQueue(screenId: String, maxItems: Int): String {
        return runCatching {
            val normalizedScreenId = screenId.trim()
            if (normalizedScreenId.isEmpty()) {
                return missJson("invalid_screen_id")
            }

            val document = readQueueDocument(normalizedScreenId)
            val items = pruneQueue(queueItems(document))
            // The queue is parsed twice, and a differing count means pruning dropped expired or
            // over-limit items, so the pruned list is saved. Entries that fail to parse are
            // skipped by both parses and do not trigger a rewrite.
            if (items.size != queueItems(document).size) {
                writeQueueDocument(
                    screenId = normalizedScreenId,
                    items = items,
                    lastFlushAtMs = document.optLong("last_flush_at_ms", 0L).takeIf { it > 0L }
                )
            }

            // A maxItems of 0 or below still returns one item. queued_event_count reports the full
            // pruned count, not the limited one.
            val limit = maxItems.coerceAtLeast(1)
            val body = JSONObject().apply {
                put("version", 1)
                put("screen_id", normalizedScreenId)
                put("queued_event_count", items.size)
                put("items", JSONArray().apply {
                    items.take(limit).forEach { put(it.toJson()) }
                })
                put("last_flush_at_ms", document.optLong("last_flush_at_ms", 0L)
                    .takeIf { it > 0L }
                    ?: JSONObject.NULL)
            }
            responseJson(body).toString()
        }.getOrElse {
            missJson("read_error", screenId.trim().takeIf { it.isNotEmpty() })
        }
    }

    // Returns false when the screen id is blank or no keys could be parsed. Otherwise the flush
    // time is recorded even when none of the keys was queued.
    fun markTelemetryFlushed(screenId: String, eventKeysJson: String): Boolean {
        return runCatching {
            val normalizedScreenId = screenId.trim()
            val eventKeys = parseEventKeys(eventKeysJson)
            if (normalizedScreenId.isEmpty() || eventKeys.isEmpty()) return false

            // The queue is pruned before matching keys, so expired and over-limit items are also
            // dropped by this write.
            val remaining = pruneQueue(queueItems(readQueueDocument(normalizedScreenId)))
                .filterNot { item -> item.eventKey in eventKeys }
            writeQueueDocument(
                screenId = normalizedScreenId,
                items = remaining,
                lastFlushAtMs = nowMs()
            )
            true
        }.getOrDefault(false)
    }

    // Gathers counts from every store for one screen. online_state and last_error_reason are fixed
    // here as "unknown" and null.
    fun getOfflineCacheStatus(screenId: String): String {
        return runCatching {
            val normalizedScreenId = screenId.trim()
            if (normalizedScreenId.isEmpty()) {
                return missJson("invalid_screen_id")
            }

            // A manifest counts only while it has not expired. The inventory is the newest one
            // under any fingerprint, and media assets are gathered across all fingerprints.
            val snapshot = latestValidManifest(normalizedScreenId)
            val inventory = latestAssetInventory(normalizedScreenId)
            val mediaAssets = validMediaAssets(normalizedScreenId)
            val queue = readQueueDocument(normalizedScreenId)
            val queuedEvents = pruneQueue(queueItems(queue))
            val lastFlushAtMs = queue.optLong("last_flush_at_ms", 0L).takeIf { it > 0L }
            val mediaBytes = mediaAssets.fold(0L) { sum, asset -> sum + asset.byteCount }
            // Required minus valid media, floored at zero on output: 5 required with 7 cached
            // media gives -2, reported as 0.
            val missing = (inventory?.requiredAssetCount ?: 0) - mediaAssets.size
            responseJson(
                JSONObject().apply {
                    put("version", 1)
                    put("screen_id", normalizedScreenId)
                    put("online_state", "unknown")
                    put("using_native_manifest", snapshot != null)
                    put("native_manifest_age_ms", snapshot?.let { (nowMs() - it.savedAtMs).coerceAtLeast(0L) } ?: JSONObject.NULL)
                    put("native_cached_asset_count", inventory?.cachedAssetCount ?: 0)
                    put("native_required_asset_count", inventory?.requiredAssetCount ?: 0)
                    put("native_media_asset_count", mediaAssets.size)
                    put("native_media_bytes", mediaBytes)
                    put("native_media_missing_count", missing.coerceAtLeast(0))
                    put("native_queued_event_count", queuedEvents.size)
                    put("last_flush_at_ms", lastFlushAtMs ?: JSONObject.NULL)
                    put("last_error_reason", JSONObject.NULL)
                }
            ).toString()
        }.getOrElse {
            missJson("read_error", screenId.trim().takeIf { it.isNotEmpty() })
        }
    }

    // Returns null for anything not playable as a loop. That covers a missing identity or
    // envelope, a false status, no data.playback_policy, a policy version other than v2 or a
    // delivery mode other than loop_composer, an empty segments array and an expiry already
    // passed. Top-level fields take precedence over values inside the policy.
    private fun parseManifestSnapshot(json: JSONObject): NativeLoopManifestSnapshot? {
        val screenId = json.optNonBlankString("screen_id") ?: json.optNonBlankString("screenId") ?: return null
        val fingerprint = json.optNonBlankString("fingerprint") ?: return null
        val envelopeJson = extractEnvelopeJson(json) ?: return null
        val envelope = JSONObject(envelopeJson)
        // A missing status is accepted; only a present status that reads as false rejects the
        // envelope.
        if (envelope.has("status") && !envelope.optBoolean("status", false)) {
            return null
        }
        val data = envelope.optJSONObject("data") ?: return null
        val playbackPolicy = data.optJSONObject("playback_policy") ?: return null
        // The first value found wins: top-level policy_version, then
        // playback_policy.policy_version, then playback_policy.version.
        val policyVersion = json.optNonBlankString("policy_version")
            ?: playbackPolicy.optNonBlankString("policy_version")
            ?: playbackPolicy.optNonBlankString("version")
            ?: return null
        val deliveryMode = json.optNonBlankString("delivery_mode")
            ?: playbackPolicy.optNonBlankString("delivery_mode")
            ?: return null
        if (policyVersion != "v2" || deliveryMode != "loop_composer") {
            return null
        }

        val loopPlan = playbackPolicy.optJSONObject("loop_plan") ?: return null
        val segments = loopPlan.optJSONArray("segments") ?: return null
        // A loop plan without segments is refused, so segmentCount is always at least 1.
        if (segments.length() <= 0) return null

        val savedAtMs = json.optPositiveLong("saved_at_ms") ?: nowMs()
        // Defaults to 72 hours after saving.
        val expiresAtMs = json.optPositiveLong("expires_at_ms")
            ?: (savedAtMs + NativeLoopOfflineContract.MANIFEST_MAX_AGE_MS)
        if (expiresAtMs <= nowMs()) return null

        // loopDurationMs takes the first positive value of top-level loop_duration_ms,
        // loop_plan.loop_duration_ms and loop_plan.duration_ms, else duration_seconds converted,
        // else 0. manifestHash falls back to the SHA-256 of the envelope string.
        return NativeLoopManifestSnapshot(
            version = json.optInt("version", 1),
            screenId = screenId,
            fingerprint = fingerprint,
            savedAtMs = savedAtMs,
            expiresAtMs = expiresAtMs,
            endpoint = json.optNullableString("endpoint"),
            etag = json.optNullableString("etag"),
            policyVersion = policyVersion,
            deliveryMode = deliveryMode,
            planId = json.optNullableString("plan_id")
                ?: loopPlan.optNullableString("plan_id")
                ?: loopPlan.optNullableString("id"),
            loopDurationMs = json.optLong("loop_duration_ms", 0L).takeIf { it > 0L }
                ?: loopPlan.optLong("loop_duration_ms", 0L).takeIf { it > 0L }
                ?: loopPlan.optLong("duration_ms", 0L).takeIf { it > 0L }
                ?: durationSecondsToMs(loopPlan),
            segmentCount = segments.length(),
            manifestHash = json.optNullableString("manifest_hash") ?: sha256(envelopeJson),
            cachedAssetCount = json.optInt("cached_asset_count", 0).coerceAtLeast(0),
            envelopeJson = envelopeJson
        )
    }

    // The asset list may arrive as a real array or as an assets_json string and defaults to an
    // empty array. Counts default to its length. With 4 assets and required_asset_count 6, cached
    // defaults to 4 and missing to 2.
    private fun parseAssetInventory(json: JSONObject): NativeAssetInventory? {
        val screenId = json.optNonBlankString("screen_id") ?: json.optNonBlankString("screenId") ?: return null
        val fingerprint = json.optNonBlankString("fingerprint") ?: return null
        val assetsJson = when (val assets = json.opt("assets")) {
            is JSONArray -> assets.toString()
            else -> json.optNullableString("assets_json") ?: "[]"
        }
        val assets = JSONArray(assetsJson)
        val cachedAssetCount = json.optInt("cached_asset_count", assets.length()).coerceAtLeast(0)
        val requiredAssetCount = json.optInt("required_asset_count", assets.length()).coerceAtLeast(0)
        val version = json.optInt("version", 1)
        val updatedAtMs = json.optPositiveLong("updated_at_ms") ?: nowMs()
        val missingAssetCount = json.optInt(
            "missing_asset_count",
            (requiredAssetCount - cachedAssetCount).coerceAtLeast(0)
        ).coerceAtLeast(0)
        val failedAssetCount = json.optInt("failed_asset_count", 0).coerceAtLeast(0)

        return NativeAssetInventory(
            version = version,
            screenId = screenId,
            fingerprint = fingerprint,
            updatedAtMs = updatedAtMs,
            requiredAssetCount = requiredAssetCount,
            cachedAssetCount = cachedAssetCount,
            missingAssetCount = missingAssetCount,
            failedAssetCount = failedAssetCount,
            assetsJson = assets.toString()
        )
    }

    // Returns null when the screen, fingerprint, event_key, url or payload is absent. The payload
    // may be an object or a payload_json string.
    private fun parseTelemetryQueueItem(json: JSONObject): NativeTelemetryQueueItem? {
        val screenId = json.optNonBlankString("screen_id") ?: json.optNonBlankString("screenId") ?: return null
        val fingerprint = json.optNonBlankString("fingerprint") ?: return null
        val payloadJson = when (val payload = json.opt("payload")) {
            is JSONObject -> payload.toString()
            else -> json.optNonBlankString("payload_json") ?: return null
        }
        val queuedAtMs = json.optPositiveLong("queued_at_ms") ?: nowMs()
        // Defaults to 72 hours after queueing.
        val expiresAtMs = json.optPositiveLong("expires_at_ms")
            ?: (queuedAtMs + NativeLoopOfflineContract.TELEMETRY_QUEUE_TTL_MS)
        return NativeTelemetryQueueItem(
            version = json.optInt("version", 1),
            screenId = screenId,
            fingerprint = fingerprint,
            eventKey = json.optNonBlankString("event_key") ?: return null,
            url = json.optNonBlankString("url") ?: return null,
            payloadJson = payloadJson,
            queuedAtMs = queuedAtMs,
            expiresAtMs = expiresAtMs,
            attemptCount = json.optInt("attempt_count", 0).coerceAtLeast(0)
        )
    }

    // Sources are tried in order: an envelope_json string, an envelope object, then the whole
    // payload when it has both status and data.
    private fun extractEnvelopeJson(json: JSONObject): String? {
        json.optNullableString("envelope_json")?.let { return it }
        val envelope = json.opt("envelope")
        if (envelope is JSONObject) return envelope.toString()

        // Also accept payloads where the envelope fields were sent at the top level.
        if (json.has("status") && json.has("data")) return json.toString()
        return null
    }

    // toLong truncates toward zero, so 1.2345 seconds becomes 1234 ms. Zero, negative or absent
    // seconds give 0.
    private fun durationSecondsToMs(loopPlan: JSONObject): Long {
        val seconds = loopPlan.optDouble("duration_seconds", 0.0)
        return if (seconds > 0.0) (seconds * 1000.0).toLong() else 0L
    }

    // Reads and parses every manifest file on each call. Unreadable files are skipped, and the
    // newest unexpired snapshot for the screen wins.
    private fun latestValidManifest(screenId: String): NativeLoopManifestSnapshot? {
        return manifestDir.listFiles()
            ?.mapNotNull { file -> readJson(file)?.let(NativeLoopManifestSnapshot::fromJson) }
            ?.filter { snapshot ->
                snapshot.screenId == screenId && snapshot.expiresAtMs > nowMs()
            }
            ?.maxByOrNull { snapshot -> snapshot.savedAtMs }
    }

    private fun latestValidManifestForFingerprint(fingerprint: String): NativeLoopManifestSnapshot? {
        return manifestDir.listFiles()
            ?.mapNotNull { file -> readJson(file)?.let(NativeLoopManifestSnapshot::fromJson) }
            ?.filter { snapshot ->
                snapshot.fingerprint == fingerprint && snapshot.expiresAtMs > nowMs()
            }
            ?.maxByOrNull { snapshot -> snapshot.savedAtMs }
    }

    // No expiry filter applies here, so an old inventory stays visible until it is replaced.
    private fun latestAssetInventory(screenId: String): NativeAssetInventory? {
        return assetDir.listFiles()
            ?.mapNotNull { file -> readJson(file)?.let(NativeAssetInventory::fromJson) }
            ?.filter { it.screenId == screenId }
            ?.maxByOrNull { it.updatedAtMs }
    }

    private fun latestPlaybackState(screenId: String): NativePlaybackState? {
        return playbackDir.listFiles()
            ?.mapNotNull { file -> readJson(file)?.let(NativePlaybackState::fromJson) }
            ?.filter { it.screenId == screenId }
            ?.maxByOrNull { it.transitionTimestampMs }
    }

    // Direct lookup by hashed name, without scanning the directory or checking validity.
    private fun readMediaAsset(
        screenId: String,
        fingerprint: String,
        sourceUrl: String
    ): NativeCachedMediaAsset? {
        return readJson(mediaMetadataFile(screenId, fingerprint, sourceUrl))
            ?.let(NativeCachedMediaAsset::fromJson)
    }

    // Prunes the cache first, which may delete files. It then filters by screen, by fingerprint
    // when one is given, and by validity, and sorts by priority ascending and then newest first.
    private fun validMediaAssets(
        screenId: String,
        fingerprint: String? = null
    ): List<NativeCachedMediaAsset> {
        pruneMediaCache()
        return mediaMetadataDir.listFiles()
            ?.mapNotNull { file -> readJson(file)?.let(NativeCachedMediaAsset::fromJson) }
            ?.filter { asset ->
                asset.screenId == screenId && (fingerprint == null || asset.fingerprint == fingerprint)
            }
            ?.filter { asset -> isValidMediaAsset(asset, mediaBytesFile(asset.screenId, asset.fingerprint, asset.sourceUrl)) }
            ?.sortedWith(compareBy<NativeCachedMediaAsset> { it.priority }.thenByDescending { it.storedAtMs })
            ?: emptyList()
    }

    private fun isValidMediaAsset(asset: NativeCachedMediaAsset, file: File): Boolean {
        // An empty file is never valid, even when byteCount is also 0. A size mismatch in either
        // direction invalidates the asset.
        return asset.expiresAtMs > nowMs() && file.exists() && file.length() == asset.byteCount && file.length() > 0L
    }

    // The first pass deletes metadata that cannot be parsed; its bytes file stays, since its
    // identity is unknown. It also deletes both files of every invalid asset. The second pass
    // evicts worst priority first and oldest first until the total no longer exceeds the limit.
    private fun pruneMediaCache() {
        val files = mediaMetadataDir.listFiles()?.toList().orEmpty()
        val valid = files.mapNotNull { metadataFile ->
            val asset = readJson(metadataFile)?.let(NativeCachedMediaAsset::fromJson)
            if (asset == null) {
                metadataFile.delete()
                return@mapNotNull null
            }
            if (!isValidMediaAsset(asset, mediaBytesFile(asset.screenId, asset.fingerprint, asset.sourceUrl))) {
                deleteMediaAsset(asset)
                return@mapNotNull null
            }
            asset
        }

        var totalBytes = valid.fold(0L) { sum, asset -> sum + asset.byteCount }
        // Assets of 300, 200 and 40 MiB at priorities 1, 3 and 5 total 540 MiB. The priority 5
        // asset is checked first and deleted, leaving 500, so the other two stay. A total exactly
        // at the limit evicts nothing.
        valid.sortedWith(compareByDescending<NativeCachedMediaAsset> { it.priority }.thenBy { it.storedAtMs })
            .forEach { asset ->
                // Total media cache limit of 512 MiB.
                if (totalBytes > NativeLoopOfflineContract.MEDIA_CACHE_MAX_BYTES) {
                    deleteMediaAsset(asset)
                    totalBytes -= asset.byteCount
                }
            }
    }

    // Failed deletions are ignored. A leftover bytes file without metadata is no longer listed by
    // any scan.
    private fun deleteMediaAsset(asset: NativeCachedMediaAsset) {
        mediaMetadataFile(asset.screenId, asset.fingerprint, asset.sourceUrl).delete()
        mediaBytesFile(asset.screenId, asset.fingerprint, asset.sourceUrl).delete()
    }

    // A missing or unreadable queue yields an empty document in memory only; nothing is written
    // until a caller writes it back.
    private fun readQueueDocument(screenId: String): JSONObject {
        val file = queueFile(screenId)
        return readJson(file) ?: JSONObject().apply {
            put("version", 1)
            put("screen_id", screenId)
            put("updated_at_ms", nowMs())
            put("items", JSONArray())
        }
    }

    // Entries that are not objects or that fail fromJson are skipped silently.
    private fun queueItems(document: JSONObject): List<NativeTelemetryQueueItem> {
        val items = document.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).mapNotNull { index ->
            items.optJSONObject(index)?.let(NativeTelemetryQueueItem::fromJson)
        }
    }

    private fun pruneQueue(items: List<NativeTelemetryQueueItem>): List<NativeTelemetryQueueItem> {
        val now = nowMs()
        // takeLast keeps the newest entries by list position, which is insertion order, not by
        // queuedAtMs.
        return items.filter { it.expiresAtMs > now }.takeLast(NativeLoopOfflineContract.TELEMETRY_QUEUE_LIMIT)
    }

    // Replaces the whole queue file with a freshly built document each time, updating
    // updated_at_ms to now.
    private fun writeQueueDocument(
        screenId: String,
        items: List<NativeTelemetryQueueItem>,
        lastFlushAtMs: Long?
    ) {
        val document = JSONObject().apply {
            put("version", 1)
            put("screen_id", screenId)
            put("updated_at_ms", nowMs())
            if (lastFlushAtMs != null && lastFlushAtMs > 0L) {
                put("last_flush_at_ms", lastFlushAtMs)
            }
            put("items", JSONArray().apply {
                items.forEach { put(it.toJson(false)) }
            })
        }
        writeJson(queueFile(screenId), document)
    }

    // Accepts a bare JSON array or an object with an event_keys array. Non-string entries are
    // taken in their string form, blanks are dropped and duplicates collapse. Malformed input
    // yields an empty set.
    private fun parseEventKeys(raw: String): Set<String> {
        return runCatching {
            val trimmed = raw.trim()
            val array = if (trimmed.startsWith("[")) {
                JSONArray(trimmed)
            } else {
                JSONObject(trimmed).optJSONArray("event_keys") ?: JSONArray()
            }
            (0 until array.length()).mapNotNull { index ->
                array.optString(index, "").trim().takeIf { it.isNotEmpty() }
            }.toSet()
        }.getOrDefault(emptySet())
    }

    private fun responseJson(json: JSONObject): JSONObject {
        // Mutates and returns the same object, so the fields that callers add afterwards land
        // beside ok.
        return json.apply { put("ok", true) }
    }

    private fun manifestFile(screenId: String, fingerprint: String): File {
        // Screen id and fingerprint are joined with "|" before hashing, giving a 64-character hex
        // name.
        return File(manifestDir, "${sha256("$screenId|$fingerprint")}.json")
    }

    private fun assetFile(screenId: String, fingerprint: String): File {
        return File(assetDir, "${sha256("$screenId|$fingerprint")}.json")
    }

    private fun playbackFile(screenId: String, fingerprint: String): File {
        return File(playbackDir, "${sha256("$screenId|$fingerprint")}.json")
    }

    private fun mediaMetadataFile(screenId: String, fingerprint: String, sourceUrl: String): File {
        return File(
            mediaMetadataDir,
            "${sha256("$screenId|$fingerprint|$sourceUrl")}.json"
        )
    }

    private fun mediaBytesFile(screenId: String, fingerprint: String, sourceUrl: String): File {
        return File(
            mediaBytesDir,
            "${sha256("$screenId|$fingerprint|$sourceUrl")}.bin"
        )
    }

    private fun queueFile(screenId: String): File {
        // The name hashes the screen id alone, which is why one queue serves every fingerprint of
        // a screen.
        return File(queueDir, "${sha256(screenId)}.json")
    }

    // Any read or parse failure returns null, so a corrupt file is treated the same as a missing
    // one.
    private fun readJson(file: File): JSONObject? {
        return runCatching {
            if (!file.exists()) return null
            JSONObject(file.readText(Charsets.UTF_8))
        }.getOrNull()
    }

    // Writes to a sibling .tmp file first. The target is deleted before renaming because
    // File.renameTo may refuse to replace an existing file. If the rename still fails, the temp
    // file is copied over and then removed.
    private fun writeJson(file: File, json: JSONObject) {
        file.parentFile?.mkdirs()
        val tempFile = File(file.parentFile, "${file.name}.tmp")
        tempFile.writeText(json.toString(), Charsets.UTF_8)
        if (file.exists()) file.delete()
        if (!tempFile.renameTo(file)) {
            tempFile.copyTo(file, overwrite = true)
            tempFile.delete()
        }
    }

    // Uses the same temp-file, delete, rename and copy-fallback sequence as writeJson, for raw
    // bytes.
    private fun writeBytes(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val tempFile = File(file.parentFile, "${file.name}.tmp")
        tempFile.outputStream().use { output ->
            output.write(bytes)
        }
        if (file.exists()) file.delete()
        if (!tempFile.renameTo(file)) {
            tempFile.copyTo(file, overwrite = true)
            tempFile.delete()
        }
    }

    // Text up to and including "base64," is dropped, which accepts data-URL style input.
    // java.util.Base64's basic decoder is tried first and Android's decoder is used if it throws.
    // Any remaining failure yields null.
    private fun decodeBase64Bytes(value: String?): ByteArray? {
        return runCatching {
            val trimmed = value?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            val encoded = if (trimmed.contains("base64,")) {
                trimmed.substringAfter("base64,")
            } else {
                trimmed
            }
            runCatching {
                Base64.getDecoder().decode(encoded)
            }.getOrElse {
                android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)
            }
        }.getOrNull()
    }

    private fun nativeAssetUrl(file: File): String {
        // Produces a file: URI string for the absolute path.
        return file.toURI().toString()
    }

    // Lowercase hex of the UTF-8 bytes' digest, always 64 characters.
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun sha256Bytes(value: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    companion object {
        /**
         * Places the store in the app's private files directory, under a fixed subdirectory name.
         */
        fun forContext(context: Context): NativeLoopOfflineStore {
            return NativeLoopOfflineStore(File(context.filesDir, "torlatia-native-loop-offline"))
        }

        /**
         * Builds the failure response used by every read. screen_id and saved_at_ms are present
         * only when they are non-null.
         */
        fun missJson(
            reason: String,
            screenId: String? = null,
            savedAtMs: Long? = null
        ): String {
            return JSONObject().apply {
                put("ok", false)
                put("reason", reason)
                if (screenId != null) put("screen_id", screenId)
                if (savedAtMs != null) put("saved_at_ms", savedAtMs)
            }.toString()
        }
    }
}
