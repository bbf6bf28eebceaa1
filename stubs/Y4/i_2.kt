// Stands in for the library's segmented byte buffer.
package Y4

import java.nio.charset.Charset

/**
 * Reading or skipping past the end fails here with a NullPointerException from the empty head,
 * where the library's buffer throws EOFException.
 */
class i_2 : u_2 {
    var a: w_2? = null
    var b = 0L
    private var last: w_2? = null

    fun t(pos: Long): Byte {
        var s = a!!
        var p = pos
        while (p >= s.c - s.b) {
            p -= s.c - s.b
            s = s.f!!
        }
        return s.a[(s.b + p).toInt()]
    }

    fun x(byteCount: Long, charset: Charset) = String(ByteArray(byteCount.toInt()) { y() }, charset)

    fun skip(n: Long) = repeat(n.toInt()) { y() }

    fun E(b: Int): i_2 {
        var s = last
        if (s == null || s.c == s.a.size) {
            val n = w_2()
            if (s == null) a = n else s.f = n
            n.f = a
            s = n
            last = n
        }
        s.a[s.c++] = b.toByte()
        this.b++
        return this
    }

    override fun writeByte(b: Int) {
        E(b)
    }

    override fun h(byteCount: Long, source: i_2) = repeat(byteCount.toInt()) { E(source.y().toInt()) }

    override fun close() {}

    // Takes the head byte, dropping the head segment once it is empty.
    private fun y(): Byte {
        val s = a!!
        val v = s.a[s.b++]
        b--
        if (s.b == s.c) a = if (s.f === s) null.also { last = null } else s.f.also { last!!.f = it }
        return v
    }
}
