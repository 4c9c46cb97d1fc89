// Stand-in for the phone's Android keystore ("AndroidKeyStore" provider), which Robolectric lacks:
// a KeyStore of that type kept in memory and an AES KeyGenerator that takes a KeyGenParameterSpec
// and stores the new key under the spec's alias, as the phone does.
package ru.valrevia.shtamp.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object KlyuchiTelefona {
    // alias → key; lives as long as the process, like the keys on a phone outlive the app
    val klyuchi = Collections.synchronizedMap(HashMap<String, Key>())

    class Postavshchik : Provider("AndroidKeyStore", "1.0", "stand-in for the Android keystore") {
        init {
            put("KeyStore.AndroidKeyStore", Sklad::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    // Robolectric may load this class again in a new sandbox: a provider left from another
    // classloader is replaced, so the spec class it checks is the current one.
    @Synchronized
    fun ustanovit() {
        if (Security.getProvider("AndroidKeyStore") is Postavshchik) return
        Security.removeProvider("AndroidKeyStore")
        klyuchi.clear()
        Security.addProvider(Postavshchik())
    }

    class Sklad : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = klyuchi[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the current time on each call, not the moment the key was stored as on a phone.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in klyuchi) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            klyuchi[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { klyuchi.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(klyuchi.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in klyuchi
        override fun engineSize() = klyuchi.size
        override fun engineIsKeyEntry(alias: String) = alias in klyuchi
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var sluchay = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec expected")
            if (random != null) sluchay = random
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val razmer = if (s.keySize > 0) s.keySize else 256
            // Here getEncoded gives the key bytes; a phone's keystore key never leaves it and
            // gives null.
            val klyuch = SecretKeySpec(ByteArray(razmer / 8).also { sluchay.nextBytes(it) }, "AES")
            klyuchi[s.keystoreAlias] = klyuch
            return klyuch
        }
    }
}
