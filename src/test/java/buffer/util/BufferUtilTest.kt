package buffer.util

import Y4.i_2
import Y4.t_2
import org.junit.Assert.assertEquals
import org.junit.Test

class BufferUtilTest {
    private fun buffer(s: String) = i_2().apply { s.forEach { E(it.code) } }

    @Test
    fun readUtf8LineAcrossSegments() {
        // Segments hold 8 bytes, so the first line spans two of them.
        val buffer = buffer("first line\r\nsecond\n")
        assertEquals("first line", buffer.readUtf8Line(11))
        assertEquals("second", buffer.readUtf8Line(6))
        assertEquals(0L, buffer.b)
    }

    @Test
    fun selectOptions() {
        // Options 0 = "abcdefghij", 1 = "x": select on 'a' | 'x', then scan "bcdefghij".
        val options = t_2(intArrayOf(2, -1, 'a'.code, 'x'.code, -6, 1, -9, -1) + "bcdefghij".map { it.code } + 0)
        assertEquals(0, buffer("abcdefghijk").selectOptions(options, false))
        assertEquals(1, buffer("xyz").selectOptions(options, false))
        assertEquals(-1, buffer("q").selectOptions(options, true))
        assertEquals(-1, buffer("abc").selectOptions(options, false))
        assertEquals(-2, buffer("abc").selectOptions(options, true))
        assertEquals(-2, i_2().selectOptions(options, true))
    }
}
