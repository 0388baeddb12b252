/*
 * Extensions on kotlinx-io RawSource for PCM test audio. They copy each mono sample across several
 * channels lazily, split a stream into fixed-size chunk buffers sent over a coroutine channel, and
 * buffer a whole stream in a background IO job that readers wait on through a lock and condition.
 * The remaining functions compute RMS, variance and standard deviation. All sample access goes
 * through Pcm.Context readSample and writeSample, and the chunking and statistics functions close
 * the receiver when they finish.
 */
package com.bravetor.pack.audio.testing

import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.io.Buffer
import kotlinx.io.RawSource
import kotlinx.io.buffered

/** Replicates a mono channel raw audio stream over [channels] channels. */
fun <T : Comparable<T>> RawSource.replicateMonoChannel(pcmContext: Pcm.Context<T>, channels: Int): RawSource {
    require(channels > 0)

    val source = buffered()
    return object : RawSource {
        val outputBuffer = Buffer()
        // Bytes in one output frame, for example 2-byte samples over 2 channels give 4.
        val frameSize = pcmContext.sampleSizeBytes.toLong() * channels

        override fun readAtMostTo(sink: Buffer, byteCount: Long): Long {
            require(byteCount >= 0) { "byteCount must be positive or zero (received $byteCount)" }

            // The source is read again only once earlier output is drained, so surplus bytes from
            // a previous fill are served first.
            if (outputBuffer.exhausted()) {
                if (source.exhausted()) {
                    return -1L
                }
                // Ceiling division turns bytes into input samples. For example, byteCount 10 with
                // frameSize 4 reads 3 samples and yields 12 bytes, and the 2 extra bytes wait for
                // the next call. With byteCount 0 no samples are requested, so nothing throws.
                populateOutputBuffer((byteCount + frameSize - 1) / frameSize)
            }

            if (byteCount == 0L) {
                return 0L
            }
            return outputBuffer.readAtMostTo(sink, byteCount)
        }

        override fun close() {
            source.close()
            outputBuffer.clear()
        }

        private fun populateOutputBuffer(samples: Long) {
            var i = 0L
            // Stops early if fewer bytes than one sample remain, leaving that fragment unread.
            while (i < samples && source.request(pcmContext.sampleSizeBytes.toLong())) {
                with(pcmContext) {
                    val sample = source.readSample()

                    repeat(channels) {
                        outputBuffer.writeSample(sample)
                    }
                }
                ++i
            }

            // Reached only when the source still had bytes but not a full sample, because an
            // exhausted source already returned -1.
            if (i == 0L && samples > 0L) {
                throw EOFException("Not enough bytes in the source to decode a PCM sample (${pcmContext.sampleSizeBytes} needed)")
            }
        }
    }
}

/**
 * An extension function to split a [RawSource] into chunks of [samples]
 * samples and send [RawSource]s with each chunked chunk.
 * Note: Each [RawSource] sent by this channel must be closed by the consumer.
 */
fun <T : Comparable<T>> RawSource.chunked(
    pcmContext: Pcm.Context<T>,
    coroutineScope: CoroutineScope,
    samples: Long,
    context: CoroutineContext = EmptyCoroutineContext
): ReceiveChannel<RawSource> {
    require(samples > 0L)

    // Runs on the IO dispatcher plus the caller's context. When the block returns, the channel
    // closes and use closes the source.
    return coroutineScope.produce(Dispatchers.IO + context) {
        buffered().use { source ->
            val chunkSize = samples * pcmContext.sampleSizeBytes

            // request is true only when a full chunk is available. For example, 100 samples of 2
            // bytes gives 200-byte chunks.
            while (source.request(chunkSize)) {
                val channelSource = Buffer()
                source.readTo(channelSource, chunkSize)
                send(channelSource)
            }
            // The last chunk holds whatever is left, which is shorter than chunkSize and may end
            // mid-sample.
            if (!source.exhausted()) {
                val channelSource = Buffer()
                source.transferTo(channelSource)
                send(channelSource)
            }
        }
    }
}

/** Fully buffers the contents of the stream in a background job. */
fun RawSource.fullyBuffered(
    coroutineScope: CoroutineScope,
    coroutineContext: CoroutineContext = EmptyCoroutineContext
): RawSource {
    /**
     * Buffers the contents of [source] in a background job.
     *
     * @param scope The scope to run the buffering job in.
     * @param context The context to use for the buffering job. Will be appended to [Dispatchers.IO].
     */
    class FullyBufferedSource(
        val source: RawSource,
        scope: CoroutineScope,
        context: CoroutineContext,
    ) : RawSource {
        val buffer = Buffer()
        val lock: Lock = ReentrantLock()
        val condition: Condition = lock.newCondition()

        var closed = false
        var terminationCause: Throwable? = null

        /**
         * The job starts during construction. The init block registers the completion handler
         * after this field is set.
         */
        val job = scope.launch(Dispatchers.IO + context) { execute() }

        override fun readAtMostTo(sink: Buffer, byteCount: Long): Long {
            require(byteCount >= 0) { "byteCount must be positive or zero (received $byteCount)" }

            lock.withLock {
                // A reader blocks until data arrives, the source is closed, or the job has
                // completed. onCompletion signals so the last case wakes waiters.
                while (!closed && !job.isCompleted && buffer.exhausted()) {
                    condition.await()
                }

                // Once closed, reads fail even if buffered bytes remain.
                check(!closed) { "The source is closed" }

                return buffer
                    .readAtMostTo(sink, byteCount)
                    .also {
                        // -1 means the buffer is empty and the job is done. A stored failure is
                        // rethrown, an Error as is and anything else wrapped, otherwise it is a
                        // normal end of stream.
                        if (it < 0L) {
                            terminationCause?.also { cause ->
                                when (cause) {
                                    is Error -> throw cause
                                    else -> throw IOException("The buffering job ended with an exception", cause)
                                }
                            }
                        }
                    }
            }
        }

        override fun close() {
            lock.withLock {
                closed = true
                condition.signalAll()
            }

            // Cancellation happens outside the lock so the job can take the lock while finishing.
            job.cancel()
            source.close()
        }

        private suspend fun execute() {
            try {
                val intermediary = Buffer()
                while (true) {
                    // runInterruptible lets cancellation interrupt a blocking read. Reading into
                    // intermediary outside the lock keeps readers unblocked during IO.
                    val byteCount = runInterruptible { source.readAtMostTo(intermediary, 8192L) }
                    if (byteCount < 0L) {
                        break
                    }

                    lock.withLock {
                        intermediary.transferTo(buffer)
                        condition.signalAll()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                lock.withLock {
                    terminationCause = t
                }
            }
        }

        /**
         * Called on every job completion to wake waiting readers and close the source. close() may
         * also close it.
         */
        private fun onCompletion(cause: Throwable?) {
            lock.withLock {
                condition.signalAll()
            }

            source.close()
        }

        init {
            job.invokeOnCompletion(this::onCompletion)
        }
    }

    return FullyBufferedSource(this, coroutineScope, coroutineContext)
}

/** Computes the root mean square of a PCM raw data. */
fun <T : Comparable<T>> RawSource.rootMeanSquare(pcmContext: Pcm.Context<T>): Double {
    var sumOfSquares = 0.0
    var count = ULong.MIN_VALUE

    buffered().use { source ->
        while (!source.exhausted()) {
            val sample = with(pcmContext) { source.readSample().toNumber().toDouble() }
            sumOfSquares += sample * sample
            ++count
        }
    }

    // An empty stream gives 0.0 / 0.0, which is NaN. Samples 3 and -4 give sqrt(25 / 2) ≈ 3.54.
    return sqrt(sumOfSquares / count.toDouble())
}

/** Computes the variance of a PCM raw data. */
fun <T : Comparable<T>> RawSource.variance(pcmContext: Pcm.Context<T>): Double {
    /** Welford's online algorithm */

    var mean = 0.0
    var count = ULong.MIN_VALUE
    var m2 = 0.0

    buffered().use { source ->
        while (!source.exhausted()) {
            val sample = with(pcmContext) { source.readSample().toNumber().toDouble() }
            val previousMean = mean

            // Welford step. Samples 2 then 4 give mean 2 with m2 0, then mean 3 with m2 += (4 - 2)
            // * (4 - 3) = 2.
            ++count
            mean += (sample - mean) / count.toDouble()
            m2 += (sample - previousMean) * (sample - mean)
        }
    }

    // Dividing by count gives the population variance, so the example above yields 2 / 2 = 1. An
    // empty stream gives NaN.
    return m2 / count.toDouble()
}

/** Computes the standard deviation of a PCM raw data. */
fun <T : Comparable<T>> RawSource.standardDeviation(pcmContext: Pcm.Context<T>) =
    sqrt(variance(pcmContext))
