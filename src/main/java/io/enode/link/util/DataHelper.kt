/*
 * Converts byte arrays to lowercase two-digit hex strings and back, two characters per byte.
 */
package io.enode.link.util

abstract class DataHelper {
  companion object {
    fun bytesToHex(bytes: ByteArray): String {
      return bytes.joinToString("") { "%02x".format(it) }
    }

    fun hexToBytes(hex: String): ByteArray {
      return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
  }
}
