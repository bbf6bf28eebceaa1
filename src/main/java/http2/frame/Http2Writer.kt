/*
 * Serializes HTTP/2 HEADERS frames. headers HPACK-encodes a header list into hpackBuffer through
 * hpackWriter, then drains that buffer to sink as one HEADERS frame. If the block is larger than
 * maxFrameSize, it follows with CONTINUATION frames. frameHeader prefixes every frame: it checks
 * the length and the stream id, then writes the 9-byte frame header. Only close is synchronized,
 * and headers refuses to run once close has set closed.
 */
package http2.frame

import Y4.i_2
import Y4.u_2

import Z3.b_2
import Z3.d_2
import Z3.e_2
import Z3.g_2
import Z3.j_2

import java.io.Closeable
import java.io.IOException
import java.util.logging.Level

class Http2Writer(
    val sink: u_2,
) : Closeable {

    val hpackBuffer = i_2()
    val hpackWriter = d_2(hpackBuffer)

    /**
     * Largest payload one frame may carry; 16384 is the HTTP/2 default. headers splits header
     * blocks at this size and frameHeader rejects anything longer.
     */
    var maxFrameSize: Int = 16384

    var closed: Boolean = false

    @Synchronized
    override fun close() {
        closed = true
        sink.close()
    }

    /**
     * Writes a 24-bit big-endian length, one type byte, one flags byte and a 31-bit stream id, in
     * that order. For example, a length of 20000 becomes the bytes 0x00 0x4e 0x20. An oversized
     * length or a stream id with its top bit set throws IllegalArgumentException before any byte
     * reaches sink.
     */
    fun frameHeader(streamId: Int, length: Int, type: Byte, flags: Byte) {
        if (j_2.a.isLoggable(Level.FINE)) {
            j_2.a.fine(g_2.a(false, streamId, length, type, flags))
        }
        if (length > maxFrameSize) {
            require(false) { "FRAME_SIZE_ERROR length > $maxFrameSize: $length" }
        }
        // 0x80000000L.toInt() is Int.MIN_VALUE, so this rejects every negative streamId.
        require(streamId and 0x80000000L.toInt() == 0) { "reserved bit set: $streamId" }
        sink.writeByte((length ushr 16 and 0xff))
        sink.writeByte((length ushr 8 and 0xff))
        sink.writeByte((length and 0xff))
        sink.writeByte((type.toInt() and 0xff))
        sink.writeByte((flags.toInt() and 0xff))
        sink.writeInt(streamId and 0x7fffffff)
    }

    @Throws(IOException::class)
    fun headers(
        streamId: Int,
        headerBlock: List<b_2>,
        outFinished: Boolean,
    ) {
        // closed is checked only on entry.
        if (closed) throw IOException("closed")

        var i = 0
        val size = headerBlock.size
        // For each header the loop picks the most compact HPACK form: a full name-and-value index,
        // a literal value with an indexed name, or a literal name and value.
        while (i < size) {
            val header = headerBlock[i]
            val name = header.a.j()
            val value = header.b
            var headerIndex = -1

            val staticTableIndex = e_2.c[name]
            var nameIndex = -1

            if (staticTableIndex != null) {
                // Match in static table.
                nameIndex = staticTableIndex + 1
                // Only names whose 1-based index falls in 2..7 get a value check, against
                // e_2.b[staticTableIndex] and the entry after it. For example, name index 4 yields
                // header index 4 on the first match or 5 on the second.
                if (nameIndex in 2..7) {
                    // Only search a subset of static table for header values.
                    if (e_2.b[staticTableIndex].b == value) {
                        headerIndex = nameIndex
                    } else if (e_2.b[nameIndex].b == value) {
                        headerIndex = nameIndex + 1
                    }
                }
            }

            if (headerIndex == -1) {
                // Didn't have exact match in static table, search dynamic table
                run {
                    // Scans slots from hpackWriter.b + 1 to the end of the array. The expression j
                    // - hpackWriter.b + e_2.b.size turns a slot into an index that continues after
                    // e_2.b's entries. An exact name-and-value match ends the scan; otherwise the
                    // first name-only match is kept, unless nameIndex was already set.
                    var j = hpackWriter.b + 1
                    val dynamicTable = hpackWriter.e as Array<b_2?>
                    val length = dynamicTable.size
                    while (j < length) {
                        if (dynamicTable[j]!!.a == name) {
                            if (dynamicTable[j]!!.b == value) {
                                headerIndex =
                                    j - hpackWriter.b + e_2.b.size
                                break
                            } else if (nameIndex == -1) {
                                nameIndex =
                                    j - hpackWriter.b + e_2.b.size
                            }
                        }
                        j++
                    }
                }
            }
            // The HPACK prefixes are: 0x80 with a 7-bit index for an indexed field, 0x40 with a
            // 6-bit index for an indexed-name literal with indexing, and 0x00 with a 4-bit index
            // for a literal without indexing. A new-name literal starts with the byte 0x40.
            if (headerIndex != -1) {
                // Indexed Header Field.
                hpackWriter.d(headerIndex, 0x7f, 0x80)
            } else {
                if (nameIndex == -1) {
                    // Literal Header Field with Incremental Indexing - New Name.
                    (hpackWriter.d as i_2).E(0x40)
                    hpackWriter.c(name)
                    hpackWriter.c(value)
                    hpackWriter.b(header)
                } else {
                    if (name.i(e_2.a, e_2.a.c()) && b_2.h != name) {
                        // Literal Header without Indexing.
                        hpackWriter.d(nameIndex, 0x0f, 0x00)
                        hpackWriter.c(value)
                    } else {
                        // Literal Header Field with Incremental Indexing - Indexed Name.
                        hpackWriter.d(nameIndex, 0x3f, 0x40)
                        hpackWriter.c(value)
                        hpackWriter.b(header)
                    }
                }
            }
            i++
        }

        val byteCount = hpackBuffer.b
        // Example with maxFrameSize 16384 and 40000 encoded bytes: HEADERS carries 16384 bytes
        // without END_HEADERS, then CONTINUATION frames of 16384 and 7232 bytes follow. Only the
        // last of these carries 0x4, and END_STREAM is set on HEADERS only.
        val length = minOf(maxFrameSize.toLong(), byteCount).toInt()
        // Frame type HEADERS.
        var type = 0x1
        // END_HEADERS when the whole block fits in one frame.
        var flags = if (byteCount == length.toLong()) 0x4 else 0
        // END_STREAM.
        if (outFinished) flags = flags or 0x1

        frameHeader(streamId, length, type.toByte(), flags.toByte())

        sink.h(length.toLong(), hpackBuffer)

        if (byteCount > length) {
            var remaining = byteCount - length
            while (remaining > 0L) {
                val frameBytes = minOf(maxFrameSize.toLong(), remaining).toInt()
                remaining -= frameBytes
                // Frame type CONTINUATION.
                type = 0x9
                flags = if (remaining == 0L) 0x4 else 0
                frameHeader(streamId, frameBytes, type.toByte(), flags.toByte())
                sink.h(frameBytes.toLong(), hpackBuffer)
            }
        }
    }
}
