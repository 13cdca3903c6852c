/*
 * Represents one observation of a device advertising identifier, where only the AVAILABLE status
 * carries an id and idType. The private constructor leaves the companion factories as the way to
 * build instances. fromPlatform maps raw platform values to a status, the named factories fix
 * limitAdTracking for each status, and absent clears id and idType for every non-available case.
 * The init block checks these rules on every construction and throws IllegalArgumentException when
 * one is broken.
 */
package com.torlatia.ctv.core.identity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class AdvertisingIdentity private constructor(
    val status: AdvertisingIdentityStatus,
    val id: String?,
    val idType: AdvertisingIdType?,
    val limitAdTracking: Boolean?,
    val source: AdvertisingIdentitySource,
    val observedAt: String,
    val expiresAt: String? = null,
    val sourceVersion: String? = null,
) {
    /**
     * AVAILABLE needs a non-blank id, an idType and limitAdTracking exactly false, and LIMITED
     * needs limitAdTracking true. Other statuses accept any limitAdTracking, including null.
     * observedAt is checked only for blankness, not format.
     */
    init {
        require(observedAt.isNotBlank()) { "observedAt is required" }
        when (status) {
            AdvertisingIdentityStatus.AVAILABLE -> {
                require(!id.isNullOrBlank()) { "available identity requires id" }
                require(idType != null) { "available identity requires idType" }
                require(limitAdTracking == false) { "available identity requires limitAdTracking=false" }
            }
            else -> require(id == null && idType == null) { "non-available identity must not retain id or idType" }
        }
        if (status == AdvertisingIdentityStatus.LIMITED) {
            require(limitAdTracking == true) { "limited identity requires limitAdTracking=true" }
        }
    }

    companion object {
        fun fromPlatform(
            id: String?,
            idType: AdvertisingIdType,
            limitAdTracking: Boolean,
            source: AdvertisingIdentitySource,
            observedAt: String,
            expiresAt: String? = null,
            sourceVersion: String? = null,
        ): AdvertisingIdentity = when {
            // The tracking limit wins over the id: an id of "abc" with limitAdTracking true yields
            // LIMITED with id null.
            limitAdTracking -> limited(source, observedAt, expiresAt, sourceVersion)
            // The id is trimmed before the comparison, so a padded ZEROED_ID also falls to
            // UNAVAILABLE.
            id.isNullOrBlank() || id.trim() == ZEROED_ID ->
                unavailable(source, observedAt, expiresAt, sourceVersion)

            else -> available(id, idType, source, observedAt, expiresAt, sourceVersion)
        }

        /**
         * Stores the trimmed id, so an id of only whitespace trims to empty and fails the init
         * check.
         */
        fun available(
            id: String,
            idType: AdvertisingIdType,
            source: AdvertisingIdentitySource,
            observedAt: String,
            expiresAt: String? = null,
            sourceVersion: String? = null,
        ) = AdvertisingIdentity(
            status = AdvertisingIdentityStatus.AVAILABLE,
            id = id.trim(),
            idType = idType,
            limitAdTracking = false,
            source = source,
            observedAt = observedAt,
            expiresAt = expiresAt,
            sourceVersion = sourceVersion,
        )

        fun limited(
            source: AdvertisingIdentitySource,
            observedAt: String,
            expiresAt: String? = null,
            sourceVersion: String? = null,
        ) = absent(AdvertisingIdentityStatus.LIMITED, true, source, observedAt, expiresAt, sourceVersion)

        /**
         * Like error, this defaults observedAt to the current UTC time, takes no expiresAt and
         * leaves limitAdTracking null.
         */
        fun consentDenied(
            source: AdvertisingIdentitySource,
            observedAt: String = utcTimestamp(),
            sourceVersion: String? = null,
        ) = absent(AdvertisingIdentityStatus.CONSENT_DENIED, null, source, observedAt, sourceVersion = sourceVersion)

        fun unavailable(
            source: AdvertisingIdentitySource,
            observedAt: String,
            expiresAt: String? = null,
            sourceVersion: String? = null,
        ) = absent(AdvertisingIdentityStatus.UNAVAILABLE, false, source, observedAt, expiresAt, sourceVersion)

        fun unsupported(
            source: AdvertisingIdentitySource,
            observedAt: String,
            sourceVersion: String? = null,
        ) = absent(AdvertisingIdentityStatus.UNSUPPORTED, null, source, observedAt, sourceVersion = sourceVersion)

        fun error(
            source: AdvertisingIdentitySource,
            observedAt: String = utcTimestamp(),
            sourceVersion: String? = null,
        ) = absent(AdvertisingIdentityStatus.ERROR, null, source, observedAt, sourceVersion = sourceVersion)

        /**
         * Shared builder for every non-available status. id and idType are always null here, which
         * the init rule for those statuses requires.
         */
        private fun absent(
            status: AdvertisingIdentityStatus,
            limitAdTracking: Boolean?,
            source: AdvertisingIdentitySource,
            observedAt: String,
            expiresAt: String? = null,
            sourceVersion: String? = null,
        ) = AdvertisingIdentity(
            status = status,
            id = null,
            idType = null,
            limitAdTracking = limitAdTracking,
            source = source,
            observedAt = observedAt,
            expiresAt = expiresAt,
            sourceVersion = sourceVersion,
        )

        /**
         * Formats epoch milliseconds as ISO 8601 UTC to the millisecond, so 0 gives
         * 1970-01-01T00:00:00.000Z. A new formatter is made on each call because SimpleDateFormat
         * is not thread-safe.
         */
        private fun utcTimestamp(epochMs: Long = System.currentTimeMillis()): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                // Without this the pattern would print local time while still appending a literal
                // Z.
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(epochMs))

        // An all-zero platform ID counts as no ID.
        private const val ZEROED_ID = "00000000-0000-0000-0000-000000000000"
    }
}
