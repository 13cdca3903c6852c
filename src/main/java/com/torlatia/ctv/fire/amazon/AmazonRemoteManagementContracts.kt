/*
 * Holds the limits and checks used when pulling screenshot or recording bytes from a remote device
 * service. readBoundedChunks calls a fetch callback supplied by the caller, starting at offset 0.
 * It validates each Chunk's status code, offset, total size, size caps and declared sizes, and
 * appends the data until a chunk marks itself last. boundedDirectPayload applies the same size and
 * declared-size checks to bytes received in one piece. Both report through ChunkReadResult, and
 * every return sets exactly one of bytes or error.
 */
package com.torlatia.ctv.fire.amazon

import java.io.ByteArrayOutputStream
import java.io.IOException

object AmazonRemoteManagementContracts {
    const val MAX_REBOOT_DELAY_SECONDS = 300
    const val MAX_MEDIA_CHUNKS = 128
    const val MAX_SCREENSHOT_BYTES = 32 * 1024 * 1024
    const val MAX_RECORDING_BYTES = 32 * 1024 * 1024
    const val MIN_SCALED_SCREENSHOT_MAX_WIDTH = 320
    const val MAX_SCALED_SCREENSHOT_MAX_WIDTH = 3840

    /**
     * Null fails, because the nullable `in` on an IntRange is false for null. For example, 204
     * passes and 302 fails.
     */
    fun isSuccessfulCode(code: Int?): Boolean = code in 200..299

    /**
     * Values outside 0..300 are clamped, so -5 becomes 0 and 600 becomes 300.
     */
    fun normalizeRebootDelaySeconds(delaySeconds: Int): Int {
        return delaySeconds.coerceIn(0, MAX_REBOOT_DELAY_SECONDS)
    }

    /**
     * Positive widths are clamped into 320..3840, so 100 becomes 320 and 5000 becomes 3840.
     */
    fun normalizeScaledScreenshotMaxWidth(maxWidth: Int): Int {
        return if (maxWidth > 0) {
            maxWidth.coerceIn(
                MIN_SCALED_SCREENSHOT_MAX_WIDTH,
                MAX_SCALED_SCREENSHOT_MAX_WIDTH
            )
        } else {
            // Zero and negative widths pass through unchanged, so 0 stays 0.
            maxWidth
        }
    }

    fun failureMessage(action: String, code: Int?, message: String?): String {
        // A null code, or a message that is null or blank after trimming, is dropped. For example,
        // code 503 with message " busy " gives "503 busy".
        val details = listOfNotNull(code?.toString(), message?.trim()?.takeIf { it.isNotEmpty() })
            .joinToString(" ")
        // When neither part survives, the text says "no response" instead of "failed".
        return if (details.isEmpty()) {
            "Amazon $action returned no response"
        } else {
            "Amazon $action failed: $details"
        }
    }

    fun deviceStatusDetails(
        apiVersion: String?,
        deviceInfo: Any?,
        systemResources: Any?,
        networkStatus: Any?,
        hdmiStatus: Any?,
        hdmiError: String?
    ): Map<String, Any?> {
        // mapOf keeps null values, so a missing part still appears as a key mapped to null.
        return mapOf(
            "amazonRemoteManagement" to true,
            "apiVersion" to apiVersion,
            "deviceInfo" to deviceInfo,
            "systemResources" to systemResources,
            "networkStatus" to networkStatus,
            "hdmiStatus" to hdmiStatus,
            "hdmiStatusError" to hdmiError
        )
    }

    @Throws(IOException::class)
    fun readBoundedChunks(
        label: String,
        maxBytes: Int,
        maxChunks: Int = MAX_MEDIA_CHUNKS,
        declaredSizes: List<Long> = emptyList(),
        fetch: (offset: Long) -> Chunk?
    ): ChunkReadResult {
        // output gathers the payload, offset is the next byte position expected from the server,
        // and totalSize is fixed by the first chunk.
        val output = ByteArrayOutputStream()
        var offset = 0L
        var totalSize: Long? = null

        // At most maxChunks fetches are made. Each `return` inside the lambda exits the whole
        // function. A maxChunks of 0 goes straight to the chunk-count error.
        repeat(maxChunks) {
            // A null from fetch ends the read with no retry.
            val chunk = fetch(offset) ?: return ChunkReadResult(
                null,
                "$label chunk read returned no response at offset $offset"
            )
            if (!isSuccessfulCode(chunk.code)) {
                return ChunkReadResult(
                    null,
                    failureMessage("$label chunk read", chunk.code, chunk.message)
                )
            }
            // Each chunk must start exactly where the previous chunk's data ended.
            if (chunk.offset != offset) {
                return ChunkReadResult(
                    null,
                    "$label chunk offset mismatch: expected $offset but received ${chunk.offset}"
                )
            }
            if (chunk.totalSize < 0L) {
                return ChunkReadResult(null, "$label returned invalid total size: ${chunk.totalSize}")
            }
            // The first chunk sets the expected total, and every later chunk must report the same
            // value.
            if (totalSize == null) {
                totalSize = chunk.totalSize
            } else if (chunk.totalSize != totalSize) {
                return ChunkReadResult(
                    null,
                    "$label total size changed: expected $totalSize but received ${chunk.totalSize}"
                )
            }
            // The declared total is checked against the cap before any data is copied, so an
            // oversized payload is rejected at once.
            if (chunk.totalSize > maxBytes) {
                return ChunkReadResult(
                    null,
                    "$label exceeds max size: ${chunk.totalSize} > $maxBytes"
                )
            }
            // Any positive size declared by the caller must agree with the reported total
            val declaredTotal = declaredSizes.firstOrNull { size ->
                size > 0L && size != chunk.totalSize
            }
            // Declared sizes of zero or less are ignored. For example, declaredSizes [0, 2048]
            // against a total of 4096 reports 2048.
            if (declaredTotal != null) {
                return ChunkReadResult(
                    null,
                    "$label parent byte count mismatch: expected $declaredTotal but received ${chunk.totalSize}"
                )
            }

            val data = chunk.data ?: return ChunkReadResult(
                null,
                "$label chunk at offset $offset returned no data"
            )
            // chunkSize is optional; when it is present, it must equal the length of the data.
            if (chunk.chunkSize != null && chunk.chunkSize != data.size) {
                return ChunkReadResult(
                    null,
                    "$label chunk size mismatch: declared ${chunk.chunkSize} but received ${data.size}"
                )
            }
            // Only the last chunk may be empty. An empty middle chunk would leave the offset
            // unchanged and refetch the same position.
            if (data.isEmpty() && !chunk.isLastChunk) {
                return ChunkReadResult(
                    null,
                    "$label chunk at offset $offset made no progress"
                )
            }
            // The check is written as a subtraction because output never exceeds maxBytes, so the
            // difference cannot go negative. For example, with 10 bytes of room left, 20 bytes are
            // rejected.
            if (data.size > maxBytes - output.size()) {
                return ChunkReadResult(
                    null,
                    "$label exceeds max size: ${output.size() + data.size} > $maxBytes"
                )
            }
            // Empty data on the last chunk writes nothing and leaves the offset unchanged.
            if (data.isNotEmpty()) {
                output.write(data)
                offset += data.size.toLong()
            }

            // The payload is finished only when a chunk says it is last. An empty result is
            // rejected, and the byte count must match the reported total.
            if (chunk.isLastChunk) {
                if (output.size() == 0) {
                    return ChunkReadResult(null, "$label returned an empty payload")
                }
                // For example, totalSize 1000 with 900 bytes received fails here.
                if (output.size().toLong() != totalSize) {
                    return ChunkReadResult(
                        null,
                        "$label byte count mismatch: expected $totalSize but received ${output.size()}"
                    )
                }
                return ChunkReadResult(output.toByteArray(), null)
            }
        }

        // This is reached only if none of the maxChunks chunks was marked last.
        return ChunkReadResult(null, "$label exceeded max chunk count: $maxChunks")
    }

    /**
     * Checks bytes that arrived in one piece. There is no status code or offset to check here.
     */
    fun boundedDirectPayload(
        label: String,
        data: ByteArray,
        maxBytes: Int,
        declaredSizes: List<Long> = emptyList()
    ): ChunkReadResult {
        // The size cap is checked before the empty check, so an oversized payload reports its
        // size.
        if (data.size > maxBytes) {
            return ChunkReadResult(null, "$label exceeds max size: ${data.size} > $maxBytes")
        }
        if (data.isEmpty()) {
            return ChunkReadResult(null, "$label returned an empty payload")
        }
        // Uses the same declared-size rule as the chunked path: positive sizes must equal the
        // length of the data.
        val declaredTotal = declaredSizes.firstOrNull { size ->
            size > 0L && size != data.size.toLong()
        }
        if (declaredTotal != null) {
            return ChunkReadResult(
                null,
                "$label byte count mismatch: expected $declaredTotal but received ${data.size}"
            )
        }
        return ChunkReadResult(data, null)
    }

    /**
     * offset is where this chunk's data begins, and totalSize is the size of the whole payload.
     */
    data class Chunk(
        val code: Int?,
        val message: String?,
        val data: ByteArray?,
        val offset: Long,
        val totalSize: Long,
        val isLastChunk: Boolean,
        val chunkSize: Int? = null
    )

    /**
     * Every return sets exactly one of bytes or error.
     */
    data class ChunkReadResult(
        val bytes: ByteArray?,
        val error: String?
    )
}
