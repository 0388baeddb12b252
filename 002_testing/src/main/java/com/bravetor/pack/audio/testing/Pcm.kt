/*
 * Defines how PCM samples of one encoding are read, written and converted to and from numbers,
 * with a single 16-bit little-endian implementation.
 */
package com.bravetor.pack.audio.testing

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readShortLe
import kotlinx.io.writeShortLe

object Pcm {
  /** A PCM context that allows read/write sample, also allows conversions from/to [Number]. */
  abstract class Context<Sample : Comparable<Sample>>(val sampleSizeBytes: Int) {
    /**
     * Zero or negative sizes are rejected at construction, so every sample occupies at least one
     * byte.
     */
    init {
      require(sampleSizeBytes > 0) {
        "sampleSizeBytes must be strictly positive (received $sampleSizeBytes)."
      }
    }

    abstract val sampleMin: Sample

    abstract val sampleMax: Sample

    abstract fun Number.toSample(): Sample

    abstract fun Sample.toNumber(): Number

    abstract fun Source.readSample(): Sample

    abstract fun Sink.writeSample(sample: Sample)
  }

  object S16Le : Context<Short>(sampleSizeBytes = 2) {
    override val sampleMin: Short = Short.MIN_VALUE

    override val sampleMax: Short = Short.MAX_VALUE

    /**
     * toShort keeps only the low 16 bits, so 40000 wraps to -25536 instead of clamping to
     * sampleMax.
     */
    override fun Number.toSample(): Short = toShort()

    override fun Short.toNumber(): Number = this

    override fun Source.readSample(): Short = readShortLe()

    override fun Sink.writeSample(sample: Short) {
      writeShortLe(sample)
    }
  }
}
