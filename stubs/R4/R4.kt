// Stands in for the obfuscated library classes R4.k_2, R4.m_2 and R4.h_2.
package R4

import P4.d_2
import T2.A

object k_2 {
  @JvmField val a = arrayOf<d_2>()
}

class m_2

class h_2(a: A)
