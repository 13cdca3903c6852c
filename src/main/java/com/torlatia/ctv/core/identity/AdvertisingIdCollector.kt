/*
 * Resolves the device's advertising identity and keeps it in memory for a fixed time. On Amazon
 * devices it reads Fire OS secure settings, and everywhere else it uses the Play services
 * advertising ID client. collectIdentity picks the platform, runs the blocking lookup on the IO
 * dispatcher under a timeout, and turns a timeout or exception into an error identity. collect
 * keeps a result only when its status is AVAILABLE. clearCache resets the shared volatile cache
 * fields.
 */
package com.torlatia.ctv.core.identity

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object AdvertisingIdCollector {
    private const val TAG = "AdvertisingIdCollector"
    private const val CACHE_TTL_MS = 3_600_000L // 1 hour
    private const val TIMEOUT_MS = 5_000L

    private const val GOOGLE_SOURCE_VERSION = "play-services-ads-identifier-18.0.1"
    private const val AMAZON_SOURCE_VERSION = "fire-os-settings-secure"
    private const val AMAZON_ADVERTISING_ID = "advertising_id"
    private const val AMAZON_LIMIT_AD_TRACKING = "limit_ad_tracking"

    @Volatile
    private var cachedIdentity: AdvertisingIdentity? = null
    @Volatile
    private var cachedAt: Long = 0L

    suspend fun collectIdentity(context: Context): AdvertisingIdentity {
        val cached = cachedIdentity
        // After clearCache, cachedAt is 0, so the age equals the full epoch time and the check
        // misses. An entry stored at t is returned at t+3_599_999 ms and fetched again at
        // t+3_600_000.
        if (cached != null && System.currentTimeMillis() - cachedAt < CACHE_TTL_MS) {
            return cached
        }
        // Taken before the lookup, so both cachedAt and observedAt mark when collection
        // started, not when it finished.
        val observedAtMs = System.currentTimeMillis()
        val source = platformSource(Build.MANUFACTURER, Build.BRAND)
        val resolved = withContext(Dispatchers.IO) {
            try {
                // A timeout makes this block null, and the elvis below turns that null into an
                // error identity with the platform's source version.
                withTimeoutOrNull(TIMEOUT_MS) {
                    if (source == AdvertisingIdentitySource.AMAZON_FIRE_OS) {
                        collectAmazon(context.applicationContext, observedAtMs)
                    } else {
                        collectGoogle(context.applicationContext, observedAtMs)
                    }
                } ?: AdvertisingIdentity.error(
                    source = source,
                    observedAt = observedAtMs.toUtcTimestamp(),
                    sourceVersion = source.sourceVersion(),
                )
            } catch (e: Exception) {
                // Only the exception class name is logged, not its message.
                Log.w(TAG, "Advertising identity collection failed: ${e.javaClass.simpleName}")
                AdvertisingIdentity.error(
                    source = source,
                    observedAt = observedAtMs.toUtcTimestamp(),
                    sourceVersion = source.sourceVersion(),
                )
            }
        }
        // Errors and timeouts are cached just like successes, so later calls get the same error
        // until the TTL ends or clearCache runs.
        cachedIdentity = resolved
        cachedAt = observedAtMs
        Log.d(TAG, "Advertising identity state=${resolved.status.wireValue} source=${resolved.source.wireValue}")
        return resolved
    }

    suspend fun collect(context: Context): AdvertisingIdResult? {
        val identity = collectIdentity(context)
        // Any status but AVAILABLE gives null. For AVAILABLE, requireNotNull throws
        // IllegalArgumentException if id or idType is null.
        if (identity.status != AdvertisingIdentityStatus.AVAILABLE) return null
        return AdvertisingIdResult(
            id = requireNotNull(identity.id),
            source = requireNotNull(identity.idType).wireValue,
            isLimitAdTrackingEnabled = false,
        )
    }

    /**
     * Needs no platform lookup and neither reads nor writes the cache. The timestamp is the time
     * of this call.
     */
    fun consentDeniedIdentity(): AdvertisingIdentity {
        val observedAtMs = System.currentTimeMillis()
        val source = platformSource(Build.MANUFACTURER, Build.BRAND)
        return AdvertisingIdentity.consentDenied(
            source = source,
            observedAt = observedAtMs.toUtcTimestamp(),
            sourceVersion = source.sourceVersion(),
        )
    }

    /**
     * Either field matching "amazon" case-insensitively is enough, for example "AMAZON".
     * String?.equals is null-safe, so two nulls give false and the Google path.
     */
    internal fun isAmazonFireDevice(manufacturer: String?, brand: String?): Boolean =
        manufacturer.equals("amazon", ignoreCase = true) || brand.equals("amazon", ignoreCase = true)

    private fun platformSource(manufacturer: String?, brand: String?): AdvertisingIdentitySource =
        if (isAmazonFireDevice(manufacturer, brand)) AdvertisingIdentitySource.AMAZON_FIRE_OS
        else AdvertisingIdentitySource.GOOGLE_PLAY_SERVICES

    /**
     * Any nonzero setting, for example 1 or 2, counts as limited ad tracking.
     */
    internal fun parseAmazonAdvertisingIdentity(
        id: String?,
        limitAdTracking: Int,
        observedAt: String,
    ): AdvertisingIdentity = AdvertisingIdentity.fromPlatform(
        id = id,
        idType = AdvertisingIdType.AFAI,
        limitAdTracking = limitAdTracking != 0,
        source = AdvertisingIdentitySource.AMAZON_FIRE_OS,
        observedAt = observedAt,
        sourceVersion = AMAZON_SOURCE_VERSION,
    )

    internal fun parseGoogleAdvertisingIdentity(
        id: String?,
        limitAdTracking: Boolean,
        observedAt: String,
    ): AdvertisingIdentity = AdvertisingIdentity.fromPlatform(
        id = id,
        idType = AdvertisingIdType.GAID,
        limitAdTracking = limitAdTracking,
        source = AdvertisingIdentitySource.GOOGLE_PLAY_SERVICES,
        observedAt = observedAt,
        sourceVersion = GOOGLE_SOURCE_VERSION,
    )

    /**
     * getInt falls back to 0, meaning not limited, when the setting is absent. getString returns
     * null when advertising_id is missing, and that null is passed on as the id.
     */
    private fun collectAmazon(context: Context, observedAtMs: Long): AdvertisingIdentity {
        val resolver = context.contentResolver
        return parseAmazonAdvertisingIdentity(
            id = Settings.Secure.getString(resolver, AMAZON_ADVERTISING_ID),
            limitAdTracking = Settings.Secure.getInt(resolver, AMAZON_LIMIT_AD_TRACKING, 0),
            observedAt = observedAtMs.toUtcTimestamp(),
        )
    }

    /**
     * getAdvertisingIdInfo blocks and can throw, so it must run under the IO dispatcher and the
     * try in collectIdentity.
     */
    private fun collectGoogle(context: Context, observedAtMs: Long): AdvertisingIdentity {
        val info: AdvertisingIdClient.Info =
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        return parseGoogleAdvertisingIdentity(
            id = info.id,
            limitAdTracking = info.isLimitAdTrackingEnabled,
            observedAt = observedAtMs.toUtcTimestamp(),
        )
    }

    /**
     * Every source except AMAZON_FIRE_OS maps to the Google version string.
     */
    private fun AdvertisingIdentitySource.sourceVersion(): String = when (this) {
        AdvertisingIdentitySource.AMAZON_FIRE_OS -> AMAZON_SOURCE_VERSION
        else -> GOOGLE_SOURCE_VERSION
    }

    private fun Long.toUtcTimestamp(): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. For
        // example, 0L formats as 1970-01-01T00:00:00.000Z.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(this))
    }

    /**
     * Resetting both fields makes the next collectIdentity call do a fresh lookup.
     */
    fun clearCache() {
        cachedIdentity = null
        cachedAt = 0L
    }
}
