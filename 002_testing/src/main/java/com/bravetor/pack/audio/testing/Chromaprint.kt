/*
 * Compares raw Chromaprint fingerprints byte by byte, treating the shorter one as zero-padded,
 * counting differing bits and scaling that count by the longer fingerprint's bit length.
 */
package com.bravetor.pack.audio.testing

import kotlinx.io.Source
import kotlinx.io.readByteArray

/** A value of the Chromaprint algorithm. */
@JvmInline
value class Chromaprint(val data: ByteArray) {
  fun distance(other: Chromaprint): Long =
      (0..<maxOf(data.size, other.data.size)).fold(0L) { result, index ->
        val current: Byte = if (index in data.indices) data[index] else 0
        val next: Byte = if (index in other.data.indices) other.data[index] else 0
        // Byte -1 widens to Int -1, so XOR with 0 would count 32 bits instead of 8 without the
        // mask.
        val diff =
            current.toInt()
                .xor(next.toInt())
                .and(0xFF) // JVM does not support unsigned integer thus it must be casted
        result + diff.countOneBits()
      }

  /**
   * The floor of 1 makes two empty fingerprints give 0.0 instead of NaN.
   */
  fun ratio(other: Chromaprint): Double =
      distance(other).toDouble() /
          maxOf(data.size * Byte.SIZE_BITS, other.data.size * Byte.SIZE_BITS, 1)

  companion object {
    fun fromSource(source: Source): Chromaprint = Chromaprint(source.readByteArray())
  }
}
