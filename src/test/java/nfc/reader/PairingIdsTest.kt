package nfc.reader

import org.junit.Assert.*
import org.junit.Test
import java.security.MessageDigest

class PairingIdsTest {
  @Test
  fun isValidIdRules() {
    for (id in listOf("user-1", "a".repeat(128), "_x_", "\uD83D\uDE00")) assertTrue(id, PairingIds.isValidId(id))
    for (id in listOf("", "a".repeat(129), "a/b", ".", "..", "__x__", "\uD83Dx", "\uDE00")) assertFalse(id, PairingIds.isValidId(id))
  }

  @Test
  fun deriveAlias() {
    val alias = PairingIds.deriveAlias("user-1")
    KeyStoreManager.checkAlias(alias)
    assertEquals(alias, PairingIds.deriveAlias("user-1"))
    assertNotEquals(alias, PairingIds.deriveAlias("user-2"))
  }

  @Test
  fun companyHash() {
    val expected = MessageDigest.getInstance("SHA-256").digest("czaspracy/phone-nfc/company/v1\nc1".toByteArray())
    assertArrayEquals(expected, PairingIds.companyHash("c1"))
  }

  @Test
  fun pairingDigestAndRefusals() {
    val hash = "0".repeat(64)
    fun field(s: String) = byteArrayOf(0, 0, 0, s.length.toByte()) + s.toByteArray()
    val preimage = "czaspracy/phone-nfc/pair/v1".toByteArray() + 0 +
      field("c") + field("u") + field("d") + field(hash) + field("ABCDEFGHJK")
    val expected = MessageDigest.getInstance("SHA-256").digest(preimage)
    assertArrayEquals(expected, PairingIds.computePairingDigest("c", "u", "d", hash, "ABCDEFGHJK"))
    assertThrows(IllegalArgumentException::class.java) { PairingIds.computePairingDigest("c", "u", "d", "0".repeat(63), "ABCDEFGHJK") }
    assertThrows(IllegalArgumentException::class.java) { PairingIds.computePairingDigest("c", "u", "d", hash, "ABCDEFGHJI") }
  }
}
