// Stands in for the library's immutable byte string.
package Y4

class l_2(val a: ByteArray) {
    constructor(s: String) : this(s.toByteArray())

    fun c() = a.size

    fun j() = l_2(ByteArray(a.size) { if (a[it] in 65..90) (a[it] + 32).toByte() else a[it] })

    fun i(other: l_2, count: Int) = a.size >= count && (0 until count).all { a[it] == other.a[it] }

    override fun equals(other: Any?) = other is l_2 && a.contentEquals(other.a)

    override fun hashCode() = a.contentHashCode()
}
