// Stands in for the library's buffer segment (fixed small size, linked in a ring).
package Y4

class w_2 {
    val a = ByteArray(8)
    var b = 0
    var c = 0
    var f: w_2? = null
}
