package com.bravetor.pack.audio.testing

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import kotlinx.io.Buffer
import kotlinx.io.RawSource
import kotlinx.io.Source
import kotlinx.io.buffered

/**
 * Splits an interleaved PCM source into one output per channel.
 *
 * Each frame read from the input holds one sample per channel; the samples are dispatched to the outputs in order.
 */
class PcmSplitter<T : Comparable<T>> (
    val pcmContext: Pcm.Context<T>,
    input: RawSource,
    channels: Int) : AutoCloseable
{

    init
    {
        require(channels > 0) { "PcmSplitter's channel count must be greater than 0." }
    }

    private val input: Source = input.buffered()
    private val lock = ReentrantLock()

    private inner class Channel(val buffer: Buffer) : RawSource
    {
        var closed: Boolean = false

        // One lock guards every output, because a read on one output also fills the buffers of all
        // the others.
        override fun readAtMostTo(sink: Buffer, byteCount: Long): Long = lock.withLock {
            check(!closed) { "Attempted to read from a closed PcmSplitter's output." }

            // Split enough frames to cover the missing bytes, rounding up to whole samples.
            if (buffer.size < byteCount)
            {
                val missing = byteCount - buffer.size
                // Each frame adds one sample to this output, so frames = bytes rounded up to
                // samples. Example: 5 missing bytes with 2-byte samples gives (5 + 1) / 2 = 3
                // frames, 6 bytes.
                splitFrames(
                    (missing + pcmContext.sampleSizeBytes - 1L) / pcmContext.sampleSizeBytes)
            }

            buffer.readAtMostTo(sink, byteCount)
        }

        override fun close() {
            lock.withLock {
                closed = true

                // Close input if all outputs are closed.

                if (channelList.all { it.closed })
                    // The input stays open until the last output is closed.
                    input.close()
            }
        }
    }

    private val channelList: List<Channel> = List(channels) { _ -> Channel(Buffer()) }

    /**
     * The outputs of the splitter, one per PCM channel.
     */
    val outputs: List<RawSource> get() = channelList

    /**
     * Reads frames from the input and splits them into the outputs.
     */
    fun splitFrames(requestedFrames: Long) = lock.withLock {

        // Read frames from input.

        for(f in 0..<requestedFrames)
        {
            // Stop once the input has no more data.

            if (input.exhausted())
                break

            // Write samples to outputs; samples of closed outputs are skipped.

            for (output in channelList)
            {
                if (output.closed)
                    // Skipping instead of buffering keeps the input aligned on frame boundaries
                    // for the remaining outputs.
                    input.skip(pcmContext.sampleSizeBytes.toLong())
                else
                    output.buffer.write(input, pcmContext.sampleSizeBytes.toLong())
            }
        }
    }

    override fun close() {
        lock.withLock {
            // The lock is reentrant, so each output's close can take it again; the last one closes
            // the input.
            outputs.forEach { it.close() }
        }
    }
}

/**
 * Splits this PCM source into [channels] outputs.
 */
context(pcmContext: Pcm.Context<T>)
fun <T : Comparable<T>> RawSource.split(channels: Int): PcmSplitter<T> = PcmSplitter(pcmContext, this, channels)
