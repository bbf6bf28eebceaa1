// Stands in for the phone's AndroidKeyStore JCA provider (its KeyStore and EC KeyPairGenerator).
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1", "") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  class Cert(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    /**
     * Gives the key's encoding, not an X.509 certificate's as the phone's store does.
     */
    override fun getEncoded() = key.encoded
    /**
     * Accepts any key; a real certificate checks its signature.
     */
    override fun verify(key: PublicKey) {}
    override fun verify(key: PublicKey, sigProvider: String) {}
    override fun toString() = "$key"
  }

  class Generator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = TODO()

    override fun generateKeyPair(): KeyPair {
      val kpg = KeyPairGenerator.getInstance("EC")
      kpg.initialize(spec.algorithmParameterSpec)
      // Keys live only in memory in the shared map, and the spec's purposes are not enforced.
      return kpg.generateKeyPair().also { keys[spec.keystoreAlias] = it }
    }
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineGetCertificate(alias: String) = keys[alias]?.let { Cert(it.public) }
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
      keys[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(Cert(it.public))) }

    override fun engineGetKey(alias: String, password: CharArray?) = TODO()
    override fun engineGetCertificateChain(alias: String) = TODO()
    override fun engineGetCreationDate(alias: String) = TODO()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = TODO()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
    override fun engineDeleteEntry(alias: String) = TODO()
    override fun engineAliases() = TODO()
    override fun engineSize() = TODO()
    override fun engineIsKeyEntry(alias: String) = TODO()
    override fun engineIsCertificateEntry(alias: String) = TODO()
    override fun engineGetCertificateAlias(cert: Certificate) = TODO()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = TODO()
  }

  companion object {
    val keys = HashMap<String, KeyPair>()
  }
}
