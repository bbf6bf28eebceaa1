package http2.frame

import Y4.i_2
import Z3.b_2
import Z3.j_2
import java.io.IOException
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Http2WriterTest {
    private val sink = i_2()
    private val writer = Http2Writer(sink)

    private fun hex() = sink.x(sink.b, Charsets.ISO_8859_1).map { "%02x".format(it.code) }.joinToString("")

    private fun headers(vararg nv: String) = nv.toList().chunked(2).map { b_2(it[0], it[1]) }

    @Test
    fun headersEncodesRfc7541C3Requests() {
        val request = headers(":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com")
        writer.headers(3, request, false)
        assertEquals("000014010400000003" + "828684410f7777772e6578616d706c652e636f6d", hex())
        writer.headers(3, request + headers("cache-control", "no-cache"), false)
        assertEquals("00000e010400000003" + "828684be58086e6f2d6361636865", hex())
        writer.headers(
            3,
            headers(":method", "GET", ":scheme", "https", ":path", "/index.html", ":authority", "www.example.com", "custom-key", "custom-value"),
            false,
        )
        assertEquals("00001d010400000003" + "828785bf400a637573746f6d2d6b65790c637573746f6d2d76616c7565", hex())
    }

    @Test
    fun headersSplitsIntoContinuationsAndThrowsWhenClosed() {
        writer.maxFrameSize = 8
        // New name with indexing, dynamic-table name with another value, pseudo-header without indexing.
        writer.headers(5, headers("custom-key", "a", "custom-key", "b", ":path", "/x"), true)
        assertEquals(
            "000008010100000005" + "400a637573746f6d" +
                "000008090000000005" + "2d6b657901617e01" +
                "000005090400000005" + "6204022f78",
            hex(),
        )
        writer.close()
        assertEquals("closed", assertThrows(IOException::class.java) { writer.headers(5, listOf(), true) }.message)
    }

    @Test
    fun frameHeaderWritesLogsAndRefuses() {
        val lines = mutableListOf<String>()
        j_2.a.level = Level.FINE
        j_2.a.addHandler(object : Handler() {
            override fun publish(r: LogRecord) { lines += r.message }
            override fun flush() {}
            override fun close() {}
        })
        writer.frameHeader(5, 3, 4, 1)
        assertEquals("000003040100000005", hex())
        assertEquals(">> stream=5 length=3 type=SETTINGS flags=0x01", lines[0])
        assertThrows(IllegalArgumentException::class.java) { writer.frameHeader(1, 16385, 0, 0) }
        assertThrows(IllegalArgumentException::class.java) { writer.frameHeader(-1, 0, 0, 0) }
    }
}
