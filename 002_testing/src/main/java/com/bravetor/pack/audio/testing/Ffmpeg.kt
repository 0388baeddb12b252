/*
 * Fingerprints raw PCM by running an ffmpeg child process on the IO dispatcher. The source feeds
 * ffmpeg's stdin, stderr is buffered, and the raw fingerprint is read from stdout until it closes.
 * The cancellation watch is stopped and the stdin writer awaited only after the exit status has
 * been checked.
 */
package com.bravetor.pack.audio.testing

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.io.RawSource
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

object Ffmpeg {
  /**
   * The S16Le context only marks the input as 16-bit little-endian; the ffmpeg flags fix it at
   * 44.1 kHz stereo.
   */
  context(_: Pcm.S16Le, coroutineScope: CoroutineScope)
  fun RawSource.extractChromaprint(
      coroutineContext: CoroutineContext = EmptyCoroutineContext,
  ): Deferred<Chromaprint> =
      coroutineScope.async(Dispatchers.IO + coroutineContext) {
        // Under supervisorScope, a failing child started in this scope does not cancel the block
        // itself.
        supervisorScope {
          // apad with whole_dur=10 pads the output to at least ten seconds, so short clips still
          // produce a fingerprint.
          val process =
              ProcessBuilder(
                      "ffmpeg",
                      "-y",
                      "-hide_banner",
                      "-nostats",
                      "-f",
                      "s16le",
                      "-ar",
                      "44100",
                      "-ac",
                      "2",
                      "-i",
                      "-",
                      "-af",
                      "apad=whole_dur=10",
                      "-f",
                      "chromaprint",
                      "-fp_format",
                      "raw",
                      "-")
                  .start()
          val cancellationWatch = process.destroyOnCancellation(5.toDuration(DurationUnit.SECONDS))
          @Suppress("EXPERIMENTAL_API_USAGE")
          val stdin = process.stdinFromSource(this@extractChromaprint)
          @Suppress("EXPERIMENTAL_API_USAGE")
          val stderrSource = process.errorStream.asSource().fullyBuffered(this, Dispatchers.IO)
          @Suppress("EXPERIMENTAL_API_USAGE")
          val chromaprint =
              process.inputStream.asSource().buffered().use(Chromaprint.Companion::fromSource)

          // Exit code 0 succeeds. A nonzero code, or a wait that fails for any reason other than
          // cancellation, becomes an IOException; cancellation is rethrown unchanged. On failure
          // the buffered stderr is copied to System.err before throwing, and on success it is only
          // closed.
          runCatching { process.asyncWaitFor().await() }
              .fold(
                  onSuccess = {
                    if (it == 0) Result.success(Unit)
                    else Result.failure(IOException("FFmpeg exited with the status code $it"))
                  },
                  onFailure = {
                    if (it is CancellationException) throw it
                    Result.failure(IOException("FFmpeg stopped without a status code", it))
                  },
              )
              .onSuccess { stderrSource.close() }
              .exceptionOrNull()
              ?.let {
                stderrSource.buffered().use { source -> source.transferTo(System.err.asSink()) }

                throw it
              }

          cancellationWatch.cancel()
          // Awaiting stdin last surfaces a failure to write the input even when ffmpeg exited with
          // 0.
          stdin.await()

          return@supervisorScope chromaprint
        }
      }
}
