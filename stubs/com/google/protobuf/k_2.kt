// Stands in for protobuf's obfuscated byte string k_2: the stream token's bytes.
package com.google.protobuf

class k_2(val bytes: ByteArray)
