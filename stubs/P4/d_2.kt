// Stands in for the obfuscated library descriptor type P4.d_2.
package P4

class d_2
