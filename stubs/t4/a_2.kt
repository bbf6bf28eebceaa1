// Stands in for the obfuscated library supplier type t4.a_2.
package t4

interface a_2 {
  fun invoke(): Any?
}
