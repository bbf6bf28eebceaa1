// Stands in for the obfuscated library class T2.A.
package T2

class A {
  companion object {
    @JvmField val a = A()
  }
}
