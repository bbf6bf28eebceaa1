// Stands in for the library's byte sink.
package Y4

interface u_2 {
    fun writeByte(b: Int)

    fun writeInt(i: Int) {
        for (shift in 24 downTo 0 step 8) writeByte(i ushr shift)
    }

    fun h(byteCount: Long, source: i_2)

    fun close()
}
