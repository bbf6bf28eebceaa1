/*
 * Manages EC P-256 signing keys in the Android keystore, under aliases of the fixed prefix plus 24
 * hex digits that PairingIds.deriveAlias builds, and lazily builds one shared AuthGate. Callers
 * create a key once per alias with generateKey, read its public key through getKeyInfo or
 * getPublicKeyHash, and sign messages with sign. Each keystore method reloads the keystore,
 * validates the alias and is synchronized on the object. The gate is cached in the volatile
 * authHelper field, so later getAuthHelper calls return that instance.
 */
package nfc.reader

import android.app.KeyguardManager
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import auth.AuthGate
import executor.Executor
import keyguard.KeyguardLockCheck
import worker.BackgroundExecutor
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.regex.Pattern

object KeyStoreManager {
  @JvmField
  @Volatile
  var authHelper: AuthGate? = null

  @JvmStatic
  fun checkAlias(alias: String) {
    // The alias must be exactly the prefix followed by 24 lowercase hex digits, the form
    // deriveAlias returns. Uppercase hex or any other length throws IllegalArgumentException with
    // the message bad-alias.
    require(Pattern.compile("czaspracy_phone_nfc_[0-9a-f]{24}").matcher(alias).matches()) { "bad-alias" }
  }

  @Synchronized
  fun generateKey(alias: String): Map<String, Any> {
    checkAlias(alias)
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // An existing key is never overwritten: a second call with the same alias throws
    // IllegalStateException instead of replacing the stored key pair.
    check(!ks.containsAlias(alias)) { "key-already-exists" }

    val kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
    kpg.initialize(
      KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .build()
    )
    kpg.generateKeyPair()
    // The result is read back from the stored certificate, not from the in-memory key pair.
    return getKeyInfo(alias)
  }

  @Synchronized
  fun getAuthHelper(context: Context): AuthGate {
    // Once the field is set, the cached gate is returned. Because the method is synchronized, only
    // the first caller builds one.
    authHelper?.let { return it }

    val keyguard = context.applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val first = BackgroundExecutor(16)
    val second = BackgroundExecutor(17)
    val lockCheck = KeyguardLockCheck(keyguard, 3)
    val authGate = AuthGate()
    authGate.lockCheck = lockCheck
    authGate.executor = Executor(first, second)
    authHelper = authGate
    return authGate
  }

  @Synchronized
  fun getKeyInfo(alias: String): Map<String, Any> {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    checkAlias(alias)
    // A missing alias gives only exists false, while getPublicKeyHash and sign throw key-missing
    // in that case.
    val certificate = ks.getCertificate(alias)
      ?: return mapOf("exists" to false)

    val publicKey = certificate.publicKey.encoded
    val publicKeyB64 = Base64.encodeToString(publicKey, Base64.NO_WRAP)
    // keyId is the SHA-256 of the X.509-encoded public key as 64 lowercase hex characters.
    // getPublicKeyHash returns the same 32 bytes in raw form.
    val keyId = MessageDigest.getInstance("SHA-256")
      .digest(publicKey)
      .joinToString("") { byte ->
        String.format("%02x", byte)
      }
    return mapOf(
      "exists" to true,
      "publicKey" to publicKeyB64,
      "keyId" to keyId,
    )
  }

  @Synchronized
  fun getPublicKeyHash(alias: String): ByteArray {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    checkAlias(alias)
    val certificate = ks.getCertificate(alias)
      ?: throw IllegalStateException("key-missing")

    return MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
  }

  @Synchronized
  fun sign(alias: String, message: ByteArray): ByteArray {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    checkAlias(alias)
    // A missing alias, or an entry that is not a private-key entry, leaves null here and ends in
    // key-missing.
    val privateKey = (ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.privateKey
      ?: throw IllegalStateException("key-missing")

    // Produces a DER-encoded ECDSA signature over the SHA-256 of message, the digest the key was
    // generated for.
    val signature = Signature.getInstance("SHA256withECDSA")
    signature.initSign(privateKey)
    signature.update(message)
    return signature.sign()
  }
}
