package nfc.reader

import android.util.Base64
import keystore.AndroidKeyStore
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class KeyStoreManagerTest {
  @Before
  fun install() {
    Security.addProvider(AndroidKeyStore())
  }

  @Test
  fun generateKeyAnswersInfoAndHash() {
    val alias = PairingIds.deriveAlias("gen")
    val info = KeyStoreManager.generateKey(alias)
    assertEquals(info, KeyStoreManager.getKeyInfo(alias))
    assertEquals(true, info["exists"])
    val hash = KeyStoreManager.getPublicKeyHash(alias)
    val publicKey = Base64.decode(info["publicKey"] as String, Base64.NO_WRAP)
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(publicKey), hash)
    assertEquals(hash.joinToString("") { "%02x".format(it) }, info["keyId"])
  }

  @Test
  fun signVerifies() {
    val alias = PairingIds.deriveAlias("sign")
    val info = KeyStoreManager.generateKey(alias)
    val signature = KeyStoreManager.sign(alias, byteArrayOf(1, 2))
    val key = KeyFactory.getInstance("EC")
      .generatePublic(X509EncodedKeySpec(Base64.decode(info["publicKey"] as String, Base64.NO_WRAP)))
    val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(byteArrayOf(1, 2)) }
    assertTrue(verifier.verify(signature))
  }

  @Test
  fun refusals() {
    val alias = PairingIds.deriveAlias("twice")
    KeyStoreManager.generateKey(alias)
    assertEquals("key-already-exists", assertThrows(IllegalStateException::class.java) { KeyStoreManager.generateKey(alias) }.message)
    assertEquals("bad-alias", assertThrows(IllegalArgumentException::class.java) { KeyStoreManager.generateKey("x") }.message)
    val unknown = PairingIds.deriveAlias("none")
    assertEquals(mapOf("exists" to false), KeyStoreManager.getKeyInfo(unknown))
    assertEquals("key-missing", assertThrows(IllegalStateException::class.java) { KeyStoreManager.getPublicKeyHash(unknown) }.message)
    assertEquals("key-missing", assertThrows(IllegalStateException::class.java) { KeyStoreManager.sign(unknown, byteArrayOf()) }.message)
  }
}
