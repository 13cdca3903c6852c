/*
 * Creates the RSA decrypt keypair in AndroidKeyStore the first time it is needed, and publishes
 * its public key with a key id. The key id is the hex SHA-256 of the encoded public key. open
 * accepts an envelope only when its algorithm and keyId match the current key. It then decrypts
 * through WifiCredentialCrypto and accepts the credentials only when expiresAt lies within the
 * next five minutes.
 */
package com.torlatia.ctv.fire.amazon

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import org.json.JSONObject

/**
 * Owns the Wi-Fi command keypair in Android KeyStore and exposes its public
 * key and key id; opens envelopes encrypted for that key.
 */
internal object WifiCredentialStore {
    private const val ALIAS = "torlatia-wifi-command-v1"

    @Synchronized
    private fun keyStore(): KeyStore {
        // AndroidKeyStore must be loaded with null before aliases can be queried.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Synchronization keeps two concurrent first calls from both generating a keypair under
        // the alias.
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").run {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(2048)
                        .setDigests(KeyProperties.DIGEST_SHA1)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .build()
                )
                generateKeyPair()
            }
        }
        return store
    }

    /**
     * Any failure becomes null, which open turns into an IllegalStateException.
     */
    fun publicKey(): Map<String, String>? = runCatching {
        val publicBytes = keyStore().getCertificate(ALIAS).publicKey.encoded
        // A 32-byte digest becomes 64 lowercase hex characters.
        val keyId = MessageDigest.getInstance("SHA-256").digest(publicBytes)
            .joinToString("") { "%02x".format(it) }
        mapOf(
            "algorithm" to WifiCredentialCrypto.ALGORITHM,
            "keyId" to keyId,
            "publicKey" to Base64.encodeToString(publicBytes, Base64.NO_WRAP)
        )
    }.getOrNull()

    @Throws(Exception::class)
    fun open(envelope: JSONObject): JSONObject {
        require(envelope.optString("algorithm") == WifiCredentialCrypto.ALGORITHM)
        val currentKey = publicKey()
        val keyId = currentKey?.get("keyId")
            ?: throw IllegalStateException("Wi-Fi credential key unavailable")
        // An envelope sealed for an older or different key is rejected here, before decryption.
        require(envelope.optString("keyId") == keyId)
        val entry = keyStore().getKey(ALIAS, null) as PrivateKey
        val plaintext = WifiCredentialCrypto.decrypt(
            entry,
            keyId,
            decodeField(envelope, "wrappedKey"),
            decodeField(envelope, "iv"),
            decodeField(envelope, "ciphertext")
        )
        try {
            val credentials = JSONObject(String(plaintext, Charsets.UTF_8))
            val now = System.currentTimeMillis()
            val expiresAt = credentials.getLong("expiresAt")
            // With now = 1,000,000, expiresAt is accepted from 1,000,001 through 1,300,000.
            // getLong throws if the field is missing.
            require(expiresAt > now && expiresAt <= now + 5 * 60 * 1000L)
            return credentials
        } finally {
            // The decrypted bytes are zeroed whether parsing and the expiry check succeed or
            // throw.
            plaintext.fill(0)
        }
    }

    private fun decodeField(envelope: JSONObject, field: String): ByteArray {
        val encoded = envelope.getString(field)
        // 2,732 is the Base64 length of 2,048 bytes (683 groups of 4), so oversized fields are
        // rejected before decoding.
        require(encoded.length <= 2_732)
        return Base64.decode(encoded, Base64.NO_WRAP)
    }
}
