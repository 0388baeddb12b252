/*
 * Tests the PCM stream helpers on little-endian 16-bit samples held in kotlinx-io Buffers: channel
 * split, mono replication, chunking, the statistics, and full buffering with delayed errors.
 */
package com.bravetor.pack.audio.testing

import java.io.EOFException
import java.io.IOException
import kotlin.math.sqrt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer
import kotlinx.io.RawSource
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import kotlinx.io.readShortLe
import kotlinx.io.writeShortLe

class PcmTest {
    /**
     * Writes each value as one little-endian 16-bit sample.
     */
    private fun pcm(vararg samples: Int) = Buffer().apply { samples.forEach { writeShortLe(it.toShort()) } }

    /**
     * Reads samples until the source is exhausted; a trailing odd byte makes readShortLe fail.
     */
    private fun RawSource.samples(): List<Short> = buffered().let { source ->
        buildList { while (!source.exhausted()) add(source.readShortLe()) }
    }

    @Test
    fun `split hands each channel its samples in frame order, and skips a closed output`() {
        // Interleaved frames (1,2), (3,4), (5,6) give channel 0 the odd values and channel 1 the
        // even ones.
        val outputs = with(Pcm.S16Le) { pcm(1, 2, 3, 4, 5, 6).split(2) }.outputs
        assertEquals(listOf<Short>(1, 3, 5), outputs[0].samples())
        assertEquals(listOf<Short>(2, 4, 6), outputs[1].samples())

        val splitter = with(Pcm.S16Le) { pcm(1, 2, 3, 4, 5, 6).split(2) }
        // Once output 0 is closed, its samples are skipped and channel 1 still gets all of its
        // own.
        splitter.outputs[0].close()
        assertEquals(listOf<Short>(2, 4, 6), splitter.outputs[1].samples())
        // Reading a closed output is expected to throw IllegalStateException.
        assertFailsWith<IllegalStateException> { splitter.outputs[0].readAtMostTo(Buffer(), 2) }
    }

    @Test
    fun `replicateMonoChannel repeats each sample over the channels, and fails on a partial sample`() {
        // With 3 channels, each mono sample is repeated three times in a row.
        assertEquals(listOf<Short>(1, 1, 1, -2, -2, -2), pcm(1, -2).replicateMonoChannel(Pcm.S16Le, 3).samples())

        // One whole sample plus a single extra byte; the error only shows up when the result is
        // read.
        val partial = pcm(1).apply { writeByte(7) }.replicateMonoChannel(Pcm.S16Le, 2)
        assertFailsWith<EOFException> { partial.samples() }
    }

    @Test
    fun `chunked sends chunks of N samples with a shorter tail`() = runBlocking {
        // Ten samples in chunks of 4 give 4, 4 and a tail of 2.
        val chunks = pcm(*IntArray(10) { it }).chunked(Pcm.S16Le, this, 4).toList().map { it.samples() }
        assertEquals(listOf((0..3).toList(), (4..7).toList(), listOf(8, 9)), chunks.map { c -> c.map { it.toInt() } })
    }

    @Test
    fun `root mean square, variance and standard deviation of a stream, NaN when empty`() {
        // The mean is 5 and the sum of squares is 232, so RMS = √(232/8) = √29. The squared
        // deviations sum to 32, so the population variance is 32/8 = 4 and the standard deviation
        // is 2.
        val samples = intArrayOf(2, 4, 4, 4, 5, 5, 7, 9)
        assertEquals(sqrt(29.0), pcm(*samples).rootMeanSquare(Pcm.S16Le), 1e-9)
        assertEquals(4.0, pcm(*samples).variance(Pcm.S16Le), 1e-9)
        assertEquals(2.0, pcm(*samples).standardDeviation(Pcm.S16Le), 1e-9)
        // With no samples the results are 0/0, hence NaN.
        assertTrue(pcm().rootMeanSquare(Pcm.S16Le).isNaN())
        assertTrue(pcm().variance(Pcm.S16Le).isNaN())
    }

    @Test
    fun `fullyBuffered hands on the whole stream, and a failed read surfaces at its end`() = runBlocking<Unit> {
        // 100,000 bytes, more than one kotlinx-io segment; toByte wraps the values.
        val bytes = ByteArray(100_000) { it.toByte() }
        val buffered = Buffer().apply { write(bytes) }.fullyBuffered(this)
        assertTrue(bytes.contentEquals(buffered.buffered().readByteArray()))

        // A source that delivers one byte and then throws on the next read.
        val failing = object : RawSource {
            var sent = false
            override fun readAtMostTo(sink: Buffer, byteCount: Long): Long {
                if (sent) throw IOException("broken pipe")
                sent = true
                sink.writeByte(1)
                return 1
            }
            override fun close() {}
        }.fullyBuffered(this).buffered()
        // The byte read before the failure is still handed on, and the IOException surfaces only
        // on the read after it.
        assertEquals(1, failing.readByte())
        assertFailsWith<IOException> { failing.readByte() }
    }
}
