// Stands in for the library's options trie holder.
package Y4

class t_2(val b: IntArray)
