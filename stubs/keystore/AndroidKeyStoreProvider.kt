/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks. Keys live in
 * memory for as long as the process runs: a KeyStore with load(null) and getEntry(alias, null), and
 * an AES KeyGenerator that takes a KeyGenParameterSpec, makes a key of its size and keeps it under its
 * alias. It offers no cipher: the other installed providers do that (Conscrypt under Robolectric).
 * Whatever hosts the app installs it with Security.addProvider, as the platform does on a device; what
 * the app never calls throws UnsupportedOperationException.
 */
package keystore

import android.security.keystore.KeyGenParameterSpec

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetKey(alias: String, password: CharArray?): Key = unsupported()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()
        override fun engineGetCertificate(alias: String): Certificate = unsupported()
        override fun engineGetCreationDate(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) = unsupported()
        override fun engineAliases() = unsupported()
        override fun engineContainsAlias(alias: String) = unsupported()
        override fun engineSize() = unsupported()
        override fun engineIsKeyEntry(alias: String) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
            // This key's raw bytes stay readable through getEncoded, and the spec's purposes,
            // block modes and padding are not enforced; a device keystore key is non-extractable
            // and bound to them.
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    private companion object {
        /**
         * Keys vanish with the process and are shared by every Store; the device keystore keeps
         * them across restarts.
         */
        val keys = ConcurrentHashMap<String, SecretKey>()

        fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
    }
}
