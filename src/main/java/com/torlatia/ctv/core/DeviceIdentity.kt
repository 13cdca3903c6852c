/*
 * Supplies the ids this device presents: a fingerprint that is made once and then read back from
 * shared preferences, and a random session id that lasts only as long as the process.
 * stableFingerprint is synchronized so that two first calls cannot each make and store a different
 * value.
 */
package com.torlatia.ctv.core

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Identifies this device to the control plane and the signage page.
 */
object DeviceIdentity {
    private const val PREF_FINGERPRINT = "fingerprint"

    /**
     * One id per process: every page load of this run shares it, and a restart gets a new one.
     */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * The device fingerprint, kept in the prefsName preferences under "fingerprint" once made, so
     * it stays the same across restarts. With preferSignageId it is derived from the device's
     * ANDROID_ID, so a reinstall on the same device gets the same value again; without one (or
     * without that id) it is a random id.
     */
    @Synchronized
    fun stableFingerprint(context: Context, prefsName: String, preferSignageId: Boolean): String {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A blank stored value counts as missing, so a new fingerprint is made and overwrites it.
        prefs.getString(PREF_FINGERPRINT, null)?.takeIf { it.isNotBlank() }?.let { return it }

        val signageId = if (preferSignageId) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.trim()?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        // A signage id becomes the first 32 hex characters of the SHA-256 of "signage:" plus the
        // id. The random fallback is a UUID without its dashes, also 32 hex characters, so both
        // kinds have the same length.
        val fingerprint = signageId?.let { sha256("signage:$it").take(32) }
            ?: UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(PREF_FINGERPRINT, fingerprint).apply()
        return fingerprint
    }

    /** The id of this process's session; it is never stored. */
    fun ephemeralSessionId(): String = sessionId

    /**
     * Each digest byte becomes two lowercase hex digits, so the 32-byte hash gives 64 characters
     * before take(32) cuts it.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
