// Stands in for the library's HPACK writer (no Huffman coding).
package Z3

import Y4.l_2
import Y4.u_2

class d_2(val d: u_2) {
    // The dynamic table is kept exactly full, newest first, so the free slot b stays -1.
    val b = -1
    var e = arrayOf<b_2>()

    // RFC 7541 5.1 integer.
    fun d(value: Int, prefixMask: Int, bits: Int) {
        if (value < prefixMask) return d.writeByte(bits or value)
        d.writeByte(bits or prefixMask)
        var v = value - prefixMask
        while (v >= 0x80) {
            d.writeByte(v and 0x7f or 0x80)
            v = v ushr 7
        }
        d.writeByte(v)
    }

    // RFC 7541 5.2 string literal.
    fun c(s: l_2) {
        d(s.c(), 0x7f, 0)
        s.a.forEach { d.writeByte(it.toInt()) }
    }

    // RFC 7541 4.4: add, evicting the oldest entries past 4,096 bytes.
    fun b(header: b_2) {
        var l = listOf(header) + e
        while (l.sumOf { it.a.c() + it.b.c() + 32 } > 4096) l = l.dropLast(1)
        e = l.toTypedArray()
    }
}
