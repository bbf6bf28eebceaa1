// Stands in for the obfuscated library classes v4.a_2 (a source of Random) and v4.d_2.
package v4

import java.util.Random

class a_2 {
  fun a() = Random()
}

object d_2 {
  @JvmField val a = a_2()
}
