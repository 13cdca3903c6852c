/*
 * Represents one extended identity record, and callers can build it only through the companion
 * factories because the constructor is private. Each factory trims and lowercases the source and
 * fixes atype at 3. The init block then checks the rules that every instance shares: the source's
 * shape, a non-blank observedAt, and an id that is present exactly when the status is AVAILABLE.
 * Input that breaks a rule throws IllegalArgumentException from require.
 */
package com.torlatia.ctv.core.identity

/** Typed extended identity. */
data class ExtendedIdentity private constructor(
    val status: ExtendedIdentityStatus,
    val idType: ExtendedIdentityType,
    val id: String?,
    val source: String,
    val atype: Int,
    val observedAt: String,
    val expiresAt: String? = null,
    val sourceVersion: String? = null,
) {
    init {
        // The source must be dot-separated lowercase labels ending in 2 to 63 letters. For
        // example, " UIDAPI.com " is normalized to "uidapi.com" and passes, but "localhost" fails
        // because it has no dot.
        require(CANONICAL_DOMAIN.matches(source)) { "source must be a canonical domain" }
        require(atype == 3) { "extended identity atype must be 3" }
        require(observedAt.isNotBlank()) { "observedAt is required" }
        // An AVAILABLE record needs a non-empty id, and every other status must hold a null id, so
        // unavailable records never carry an identifier.
        if (status == ExtendedIdentityStatus.AVAILABLE) {
            require(!id.isNullOrEmpty()) { "available extended identity requires id" }
        } else {
            require(id == null) { "unavailable extended identity must not retain id" }
        }
    }

    companion object {
        private val SHA256_HEX = Regex("^[a-fA-F0-9]{64}$")
        private val CANONICAL_DOMAIN =
            Regex("^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$")

        fun hemSha256(
            digest: String,
            source: String,
            observedAt: String,
            expiresAt: String? = null,
            sourceVersion: String? = null,
        ): ExtendedIdentity {
            // The digest must be exactly 64 hex characters in either case. It is stored
            // lowercased, so uppercase and lowercase forms of one digest give equal records.
            require(SHA256_HEX.matches(digest)) {
                "hemSha256 requires one 64-character hexadecimal digest"
            }
            return ExtendedIdentity(
                status = ExtendedIdentityStatus.AVAILABLE,
                idType = ExtendedIdentityType.HEM_SHA256,
                id = digest.lowercase(),
                source = source.trim().lowercase(),
                atype = 3,
                observedAt = observedAt,
                expiresAt = expiresAt,
                sourceVersion = sourceVersion,
            )
        }

        fun uid2Token(
            token: String,
            observedAt: String,
            expiresAt: String? = null,
            source: String = "uidapi.com",
            sourceVersion: String? = null,
        ): ExtendedIdentity {
            // The token is kept exactly as given, with no case folding, but it must be non-empty
            // and contain no whitespace. The source defaults to uidapi.com.
            require(token.isNotEmpty() && token.none(Char::isWhitespace)) {
                "uid2Token must be non-empty without whitespace"
            }
            return ExtendedIdentity(
                status = ExtendedIdentityStatus.AVAILABLE,
                idType = ExtendedIdentityType.UID2_TOKEN,
                id = token,
                source = source.trim().lowercase(),
                atype = 3,
                observedAt = observedAt,
                expiresAt = expiresAt,
                sourceVersion = sourceVersion,
            )
        }

        /**
         * This factory sets no id and no expiresAt, which matches the init rule that non-AVAILABLE
         * records hold a null id.
         */
        fun unavailable(
            idType: ExtendedIdentityType,
            source: String,
            observedAt: String,
            sourceVersion: String? = null,
        ): ExtendedIdentity = ExtendedIdentity(
            status = ExtendedIdentityStatus.UNAVAILABLE,
            idType = idType,
            id = null,
            source = source.trim().lowercase(),
            atype = 3,
            observedAt = observedAt,
            sourceVersion = sourceVersion,
        )
    }
}
