// Stands in for the library's HPACK header (name, value).
package Z3

import Y4.l_2

class b_2(val a: l_2, val b: l_2) {
    constructor(name: String, value: String) : this(l_2(name), l_2(value))

    companion object {
        val h = l_2(":authority")
    }
}
