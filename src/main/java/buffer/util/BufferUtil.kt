package buffer.util

import Y4.i_2
import Y4.t_2
import Y4.w_2

val HEX_DIGITS: ByteArray = "0123456789abcdef".toByteArray(Charsets.UTF_8)

fun i_2.readUtf8Line(newline: Long): String {
    return if (newline > 0 && t(newline - 1) == '\r'.code.toByte()) {
        // Read everything until '\r\n', then skip the '\r\n'.
        val result = x(newline - 1, Charsets.UTF_8)
        skip(2L)
        result
    } else {
        // Read everything until '\n', then skip the '\n'.
        val result = x(newline, Charsets.UTF_8)
        skip(1L)
        result
    }
}

// Walks the options trie over the buffered segments; returns the matched index, -1 on no match,
// or -2 when selectTruncated is set and the buffer ran out before a decision.
fun i_2.selectOptions(options: t_2, selectTruncated: Boolean): Int {
    val head = a ?: return if (selectTruncated) -2 else -1

    var s: w_2? = head
    var data = head.a
    var pos = head.b
    var limit = head.c

    val trie = options.b
    var result = -1
    var triePos = 0

    navigateTrie@ while (true) {
        val scanOrSelect = trie[triePos++]
        val possiblePrefixIndex = trie[triePos++]
        if (possiblePrefixIndex != -1) {
            result = possiblePrefixIndex
        }

        val nextStep: Int

        if (s == null) {
            break@navigateTrie
        } else if (scanOrSelect < 0) {
            // Scan: take multiple bytes from the buffer and the trie, looking for any mismatch.
            val scanByteCount = -1 * scanOrSelect
            val trieLimit = triePos + scanByteCount
            while (true) {
                val byte = data[pos++].toInt() and 0xff
                if (byte != trie[triePos++]) return result // Fail 'cause we found a mismatch.
                val scanComplete = triePos == trieLimit

                // Advance to another buffer segment if this one is exhausted.
                if (pos == limit) {
                    s = s!!.f!!
                    pos = s.b
                    data = s.a
                    limit = s.c
                    if (s === head) {
                        if (!scanComplete) break@navigateTrie

                        // The scan is complete but there are no more bytes to select.
                        s = null
                    }
                }

                if (scanComplete) {
                    nextStep = trie[triePos]
                    break
                }
            }
        } else {
            // Select: take one byte from the buffer and find a match in the trie.
            val selectChoiceCount = scanOrSelect
            val byte = data[pos++].toInt() and 0xff
            val selectLimit = triePos + selectChoiceCount
            while (true) {
                if (triePos == selectLimit) return result // No select choices left.
                if (byte == trie[triePos]) {
                    nextStep = trie[triePos + selectChoiceCount]
                    break
                }
                triePos++
            }

            // Advance to another buffer segment if this one is exhausted.
            if (pos == limit) {
                s = s.f!!
                pos = s.b
                data = s.a
                limit = s.c
                if (s === head) {
                    s = null // No more segments! The next trie node will be our last.
                }
            }
        }

        // A non-negative step is a final match; a negative one points to the next trie node.
        if (nextStep >= 0) return nextStep
        triePos = -nextStep
    }

    // The buffer ran out before the trie could decide.
    if (selectTruncated) return -2
    return result
}
