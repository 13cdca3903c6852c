/*
 * Stand-in for Android's `AndroidKeyStore` provider, which Robolectric lacks: an in-memory key
 * store and an RSA key-pair generator that takes a KeyGenParameterSpec and keeps the pair under its
 * alias. Only what WifiCredentialStore calls (load, containsAlias, getKey, getCertificate and the
 * generator) works; the private key is a plain software key, not one kept in hardware.
 * AgentLauncher.boot() installs it.
 */
package com.torlatia.ctv.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for Android's AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    companion object {
        private const val NAME = "AndroidKeyStore"
        private val pairs = ConcurrentHashMap<String, KeyPair>()

        /** Replaces any earlier copy (each Robolectric sandbox loads its own) with an empty store. */
        fun install() {
            pairs.clear()
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            return KeyPairGenerator.getInstance("RSA").apply { initialize(spec.keySize) }.generateKeyPair()
                .also { pairs[spec.keystoreAlias] = it }
        }
    }

    /** A certificate that only carries the pair's public key. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String?) = pairs.containsKey(alias)
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String?): Certificate? = pairs[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String?) = throw UnsupportedOperationException()
        override fun engineIsKeyEntry(alias: String?) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String?) = throw UnsupportedOperationException()
        override fun engineAliases() = throw UnsupportedOperationException()
        override fun engineSize() = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String?) = throw UnsupportedOperationException()
        override fun engineGetCreationDate(alias: String?) = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
