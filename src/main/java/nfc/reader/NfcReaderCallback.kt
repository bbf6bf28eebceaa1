/*
 * Handles one NFC tag discovery for a reader session and turns it into a result map. It snapshots
 * readerMode and challenge from the activity, then tries an IsoDep exchange if the tag supports
 * it. When that exchange leaves no result, it falls back to a result based on the tag id. Every
 * map carries sessionId, and the map is posted with the captured mode to sendReadIfCurrent on the
 * UI thread.
 */
package nfc.reader

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep

import pl.czaspracy.czaspracy.MainActivity

class NfcReaderCallback(
    private val activity: MainActivity,
    private val sessionId: String,
) : NfcAdapter.ReaderCallback {
    override fun onTagDiscovered(tag: Tag) {
        val mode = activity.readerMode
        // Snapshot taken once; later changes to activity.challenge do not affect this discovery.
        val challenge = activity.challenge?.copyOf()
        // In phone mode the default outcome is not-phone. In card mode it starts as null, so the
        // tag-id path below decides.
        var result: Map<String, Any?>? = if (mode == "phone") {
            mapOf(
                "sessionId" to sessionId,
                "kind" to "not-phone",
            )
        } else null

        val isoDep = IsoDep.get(tag)
        if (isoDep != null) {
            result = try {
                isoDep.connect()
                // Sets a 2500 ms limit per transceive; a timeout throws and is reported as
                // phone-error by the catch.
                isoDep.timeout = 2_500
                val select = isoDep.transceive(
                    byteArrayOf() + PairingIds.magicHeader.copyOf(8),
                )
                when {
                    select contentEquals byteArrayOf() -> {
                        if (mode == "phone") mapOf(
                            "sessionId" to sessionId,
                            "kind" to "phone",
                            "select" to select.map { it.toInt() and 0xff },
                            "sign" to challenge?.takeIf { select.size == 3 }?.let {
                                // A challenge that is not exactly 122 bytes makes require throw,
                                // which the catch turns into phone-error.
                                require(it.size == 122)
                                isoDep
                                    .transceive(byteArrayOf() + it)
                                    .map { sign -> sign.toInt() and 0xff }
                            },
                            "challenge" to challenge?.map { c -> c.toInt() and 0xff },
                        ) else mapOf(
                            "sessionId" to sessionId,
                            "kind" to "not-card",
                        )
                    }
                    select contentEquals byteArrayOf() -> {
                        if (mode == "phone") mapOf(
                            "sessionId" to sessionId,
                            "kind" to "phone",
                            "select" to select.map { it.toInt() and 0xff },
                            "sign" to challenge?.takeIf { select.size == 3 }?.let {
                                require(it.size == 122)
                                isoDep
                                    .transceive(byteArrayOf() + it)
                                    .map { sign -> sign.toInt() and 0xff }
                            },
                            "challenge" to challenge?.map { c -> c.toInt() and 0xff },
                        ) else mapOf(
                            "sessionId" to sessionId,
                            "kind" to "not-card",
                        )
                    }
                    // A physical card: "not-phone" in phone mode, otherwise the tag id is reported.
                    select contentEquals byteArrayOf() -> result
                    else -> mapOf(
                        "sessionId" to sessionId,
                        "kind" to "phone-error",
                    )
                }
            } catch (ignored: Exception) {
                // Any exception from connect, transceive or require lands here and replaces even
                // the phone-mode default.
                mapOf(
                    "sessionId" to sessionId,
                    "kind" to "phone-error",
                )
            } finally {
                // Close failures are swallowed so they cannot override the result already chosen.
                try {
                    isoDep.close()
                } catch (ignored: Throwable) {
                }
            }
        }
        // The tag id as unsigned byte values; a null id becomes an empty list.
        val tagId = tag.id?.map { byte -> byte.toInt() and 0xff }
            ?: listOf<Int>()
        // Used only while result is still null. A 4-byte id whose first byte is 0x08 gives
        // not-card; any other id is sent as bytes.
        val tagResult = result ?: if (tagId.size == 4 && tagId.firstOrNull() == 0x08) {
            mapOf(
                "sessionId" to sessionId,
                "kind" to "not-card",
            )
        } else mapOf(
            "sessionId" to sessionId,
            "bytes" to tagId,
        )
        // Delivery runs on the UI thread with the mode captured at the start of this call, not the
        // activity's current mode.
        activity.runOnUiThread { activity.sendReadIfCurrent(sessionId, mode, tagResult) }
    }
}
