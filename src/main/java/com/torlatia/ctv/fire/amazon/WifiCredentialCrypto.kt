/*
 * Validates the envelope sizes before any cryptography, unwraps the AES key with RSA-OAEP, then
 * decrypts with AES-GCM using the key id as additional authenticated data. A ciphertext sealed
 * under a different key id therefore fails the GCM tag check. ALGORITHM is the label
 * WifiCredentialStore advertises and matches envelopes against.
 */
package com.torlatia.ctv.fire.amazon

import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts one Wi-Fi credential envelope: the RSA-OAEP wrapped 256-bit AES key
 * opens the AES-GCM ciphertext, and the unwrapped key bytes are zeroed
 * afterwards.
 */
internal object WifiCredentialCrypto {
    const val ALGORITHM = "RSA-OAEP-SHA1-A256GCM-v1"

    @Throws(GeneralSecurityException::class)
    fun decrypt(
        privateKey: PrivateKey,
        keyId: String,
        wrappedKey: ByteArray,
        iv: ByteArray,
        ciphertext: ByteArray
    ): ByteArray {
        // 256 bytes is the RSA output size for the 2048-bit key generated in WifiCredentialStore.
        require(wrappedKey.size == 256)
        require(iv.size == 12)
        // GCM appends a 16-byte tag, so 17 is the smallest ciphertext carrying at least one
        // plaintext byte.
        require(ciphertext.size in 17..2048)
        // The OAEP parameters are spelled out so SHA-1 is used for both the digest and MGF1,
        // matching the digest the keystore key allows.
        val unwrapCipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                privateKey,
                OAEPParameterSpec(
                    "SHA-1",
                    "MGF1",
                    MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT
                )
            )
        }
        val keyBytes = unwrapCipher.doFinal(wrappedKey)
        return try {
            // This check sits inside try, so the unwrapped bytes are still zeroed when the size is
            // wrong.
            require(keyBytes.size == 32)
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
                // The AAD must match the encrypter's byte for byte; keyId "ab" gives
                // "torlatia:wifi:v1:ab".
                updateAAD("torlatia:wifi:v1:$keyId".toByteArray(Charsets.UTF_8))
                doFinal(ciphertext)
            }
        } finally {
            java.util.Arrays.fill(keyBytes, 0.toByte())
        }
    }
}
