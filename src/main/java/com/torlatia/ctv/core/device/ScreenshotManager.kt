/*
 * Captures an activity's window into a bitmap on the main thread, compresses it to JPEG, then
 * sends the bytes with a blocking PUT on the IO dispatcher. The outcome comes back as an
 * UploadResult instead of an exception. captureAndUpload is the full path, while uploadBytes can
 * also be called on its own with bytes prepared elsewhere. Failures in capture and in upload both
 * give success = false with a message, so callers only need to check the result.
 */
package com.torlatia.ctv.core.device

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Captures the screen and uploads images or recordings to the upload URL the API hands out. The
 * bytes are sent with an HTTP PUT to uploadUrl; cdnUrl is where they can be read afterwards and is
 * only handed back on success.
 */
class ScreenshotManager(private val httpClient: OkHttpClient) {

    /** error is set only when success is false; cdnUrl only when it is true. */
    data class UploadResult(
        val success: Boolean,
        val cdnUrl: String? = null,
        val error: String? = null
    )

    /**
     * execute blocks, so the whole body runs on Dispatchers.IO. On any 2xx response the cdnUrl the
     * caller passed in is returned unchanged. A non-2xx code becomes its own message; for example,
     * a 403 gives "Upload failed: HTTP 403".
     */
    suspend fun uploadBytes(
        uploadUrl: String,
        cdnUrl: String,
        bytes: ByteArray,
        contentType: String
    ): UploadResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(uploadUrl)
                .put(bytes.toRequestBody(contentType.toMediaTypeOrNull()))
                .build()
            // use closes the response on both branches, which hands the connection back to the
            // client.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Log.i(TAG, "Uploaded ${bytes.size} bytes ($contentType)")
                    UploadResult(success = true, cdnUrl = cdnUrl)
                } else {
                    UploadResult(success = false, error = "Upload failed: HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // This catch also takes exceptions thrown while building the request, such as an
            // uploadUrl that Request.Builder rejects, as well as I/O errors.
            UploadResult(success = false, error = "Upload failed: ${e.message}")
        }
    }

    /**
     * Copies the pixels of the activity's window (PixelCopy; before Android 8 the view tree is
     * drawn instead), then uploads them as a JPEG.
     */
    suspend fun captureAndUpload(activity: Activity, uploadUrl: String, cdnUrl: String): UploadResult {
        val bitmap = try {
            // captureWindow reads view sizes and registers a PixelCopy callback on the main
            // looper, so it runs on Main. Its exceptions, including the size check, become a
            // failed result here.
            withContext(Dispatchers.Main) { captureWindow(activity) }
        } catch (e: Exception) {
            return UploadResult(success = false, error = "Screenshot capture failed: ${e.message}")
        }
        // Compression runs on the caller's dispatcher, not on Main or IO.
        val bytes = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            out.toByteArray()
        }
        // The pixels are no longer needed once the JPEG bytes are copied out, so the bitmap is
        // freed before the upload starts.
        bitmap.recycle()
        return uploadBytes(uploadUrl, cdnUrl, bytes, "image/jpeg")
    }

    /**
     * Returns a bitmap that the caller owns and must recycle. On a PixelCopy failure the bitmap is
     * recycled here and never returned.
     */
    private suspend fun captureWindow(activity: Activity): Bitmap {
        val window = activity.window
        val view = window.decorView
        // A window that has not been laid out yet has width or height 0, which createBitmap would
        // reject. check turns this into an IllegalStateException with a readable message.
        check(view.width > 0 && view.height > 0) { "window has no size" }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Below API 26 the decor view draws itself into the bitmap through a Canvas. This captures
        // the view tree's drawing rather than the composited window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            view.draw(Canvas(bitmap))
            return bitmap
        }
        // The PixelCopy callback is posted to a main-looper handler and resumes the coroutine
        // exactly once, with the bitmap or with an exception.
        return suspendCancellableCoroutine { continuation ->
            PixelCopy.request(window, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) {
                    continuation.resume(bitmap)
                } else {
                    bitmap.recycle()
                    continuation.resumeWithException(IllegalStateException("PixelCopy result $result"))
                }
            }, Handler(Looper.getMainLooper()))
        }
    }

    companion object {
        private const val TAG = "ScreenshotManager"
        /**
         * Quality on Bitmap.compress's 0–100 scale.
         */
        private const val JPEG_QUALITY = 85
    }
}
