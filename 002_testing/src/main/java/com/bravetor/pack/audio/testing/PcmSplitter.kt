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
        override fun readAtMostTo(sink: Buffer, byteCount: Long): Long = this@PcmSplitter.lock.withLock {
            check(!this@Channel.closed) { "Attempted to read from a closed PcmSplitter's output." }

            // Split enough frames to cover the missing bytes, rounding up to whole samples.
            if (this@Channel.buffer.size < byteCount)
            {
                val missing = byteCount - this@Channel.buffer.size
                // Each frame adds one sample to this output, so frames = bytes rounded up to
                // samples. Example: 5 missing bytes with 2-byte samples gives (5 + 1) / 2 = 3
                // frames, 6 bytes.
                splitFrames(
                    (missing + this@PcmSplitter.pcmContext.sampleSizeBytes - 1L) / this@PcmSplitter.pcmContext.sampleSizeBytes)
            }

            this@Channel.buffer.readAtMostTo(sink, byteCount)
        }

        override fun close() {
            this@PcmSplitter.lock.withLock {
                this@Channel.closed = true

                // Close input if all outputs are closed.

                if (this@PcmSplitter.channelList.all() { it.closed })
                    // The input stays open until the last output is closed.
                    this@PcmSplitter.input.close()
            }
        }
    }

    private val channelList: List<Channel> = List(channels) { _ -> Channel(Buffer()) }

    /**
     * The outputs of the splitter, one per PCM channel.
     */
    val outputs: List<RawSource> get() = this@PcmSplitter.channelList

    /**
     * Reads frames from the input and splits them into the outputs.
     */
    fun splitFrames(requestedFrames: Long) = this@PcmSplitter.lock.withLock {

        // Read frames from input.

        for(f in 0..<requestedFrames)
        {
            // Stop once the input has no more data.

            if (this@PcmSplitter.input.exhausted())
                break

            // Write samples to outputs; samples of closed outputs are skipped.

            for (output in this@PcmSplitter.channelList)
            {
                if (output.closed)
                    // Skipping instead of buffering keeps the input aligned on frame boundaries
                    // for the remaining outputs.
                    this@PcmSplitter.input.skip(this@PcmSplitter.pcmContext.sampleSizeBytes.toLong())
                else
                    output.buffer.write(this@PcmSplitter.input, this@PcmSplitter.pcmContext.sampleSizeBytes.toLong())
            }
        }
    }

    override fun close() {
        this@PcmSplitter.lock.withLock {
            // The lock is reentrant, so each output's close can take it again; the last one closes
            // the input.
            this@PcmSplitter.outputs.forEach { it.close() }
        }
    }
}

/**
 * Splits this PCM source into [channels] outputs.
 */
context(pcmContext: Pcm.Context<T>)
fun <T : Comparable<T>> RawSource.split(channels: Int): PcmSplitter<T> = PcmSplitter(pcmContext, this, channels)
