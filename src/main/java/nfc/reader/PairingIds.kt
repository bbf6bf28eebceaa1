/*
 * Turns string IDs into keystore aliases, a company hash and a pairing digest. Every method first
 * runs its IDs through isValidId via require, so bad input throws IllegalArgumentException before
 * any hashing. All hashes are SHA-256 over UTF-8 bytes. The company hash and the pairing digest
 * use distinct versioned tag strings, so the same ID yields different digests in each role.
 */
package nfc.reader

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.regex.Pattern

object PairingIds {
  @JvmField
  val magicHeader = byteArrayOf(-16, 67, 90, 80, 82, 65, 67, 89)

  @JvmStatic
  fun isValidId(value: String): Boolean {
    // Rejects empty values, values over 128 UTF-16 units, any slash, the dot names, and names that
    // both start and end with a double underscore. For example, __x__ fails but __x passes.
    if (value.isNotEmpty() &&
      value.length <= 128 &&
      !value.contains('/') &&
      value != "." &&
      value != ".." &&
      !(value.startsWith("__") && value.endsWith("__"))
    ) {
      // Reject unpaired surrogates.
      var i = 0
      while (i < value.length) {
        val ch = value[i]
        // A high surrogate must be followed at once by a low one, and the pair is then skipped as
        // a unit. A low surrogate reached on its own therefore has no partner.
        if (Character.isHighSurrogate(ch)) {
          if (i + 1 < value.length && Character.isLowSurrogate(value[i + 1])) {
            i += 2
            continue
          }
          return false
        }
        if (Character.isLowSurrogate(ch)) {
          return false
        }
        i++
      }
      return true
    }
    return false
  }

  @JvmStatic
  fun deriveAlias(uid: String): String {
    require(isValidId(uid))
    val digest = MessageDigest.getInstance("SHA-256").digest(uid.toByteArray(StandardCharsets.UTF_8))
    // Keeps the first 24 hex characters, which are the first 12 digest bytes, giving exactly the
    // form checkAlias accepts.
    return "czaspracy_phone_nfc_" +
      digest.joinToString("") { byte -> String.format("%02x", byte) }.take(24)
  }

  @JvmStatic
  fun companyHash(companyId: String): ByteArray {
    require(isValidId(companyId))
    val value = "czaspracy/phone-nfc/company/v1\n$companyId"
    return MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
  }

  // SHA-256 of the domain tag and a zero byte, then each field as a 4-byte big-endian length followed
  // by its UTF-8 bytes.
  @JvmStatic
  fun computePairingDigest(
    companyId: String,
    userId: String,
    deviceId: String,
    publicKeyHash: String,
    pairingCode: String,
  ): ByteArray {
    require(isValidId(companyId) && isValidId(userId) && isValidId(deviceId))
    // publicKeyHash must be 64 lowercase hex digits, the keyId form. pairingCode must be 10
    // characters drawn from digits and uppercase letters other than I, L, O and U.
    require(Pattern.compile("[0-9a-f]{64}").matcher(publicKeyHash).matches())
    require(Pattern.compile("[0-9A-HJKMNP-TV-Z]{10}").matcher(pairingCode).matches())
    var digest = "czaspracy/phone-nfc/pair/v1".toByteArray(StandardCharsets.UTF_8) + byteArrayOf(0)
    for (field in listOf(companyId, userId, deviceId, publicKeyHash, pairingCode)) {
      val bytes = field.toByteArray(StandardCharsets.UTF_8)
      // The length counts bytes, not characters. For example, a field ab gives 00 00 00 02
      // followed by its two bytes, so moving text from one field to the next changes the digest.
      val length = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array()
      digest = digest + (length + bytes)
    }
    return MessageDigest.getInstance("SHA-256").digest(digest)
  }
}
