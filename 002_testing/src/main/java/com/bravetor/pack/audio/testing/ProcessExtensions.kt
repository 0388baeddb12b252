/*
 * Ties a child process's teardown and standard streams to coroutines in a caller-supplied scope.
 * One job waits for cancellation and then stops the process; async tasks copy a source into stdin
 * and stderr into a sink, closing both ends; another yields the exit code.
 */
package com.bravetor.pack.audio.testing

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

import kotlin.time.Duration
import kotlin.time.DurationUnit

context(scope: CoroutineScope)
/**
 * ATOMIC start means the body runs even if the scope is already cancelled, so the teardown cannot
 * be skipped.
 */
fun Process.destroyOnCancellation(timeout: Duration): Job = scope.launch(start = CoroutineStart.ATOMIC) {
    // On cancellation, ask the process to stop, then kill it forcibly if it has not exited within the timeout.

    try
    {
        awaitCancellation()
    }
    catch(ex: Throwable)
    {
        destroy()
        // runCatching turns an interrupted wait into a failure, which, like a false result, leads
        // to the forced kill.
        val exitNormally = runCatching { waitFor(timeout.toLong(DurationUnit.MILLISECONDS), TimeUnit.MILLISECONDS) }

        if (exitNormally.getOrNull() != true) {
            destroyForcibly()
        }

        throw ex
    }
}

context(scope: CoroutineScope)
fun Process.stdinFromSource(source: RawSource): Deferred<Unit> = scope.async(start = CoroutineStart.ATOMIC) {
    // Closing stdin once the copy ends lets the process see end of input.
    outputStream.asSink().buffered().use { sink ->
        source.use { sink.transferFrom(it) }
    }
}

context(scope: CoroutineScope)
fun Process.stderrToSink(sink: RawSink): Deferred<Unit> = scope.async(start = CoroutineStart.ATOMIC) {
    errorStream.asSource().buffered().use { source ->
        sink.use { source.transferTo(it) }
    }
}

context(scope: CoroutineScope)
fun Process.asyncWaitFor(): Deferred<Int> = scope.async {
    // runInterruptible lets cancelling the Deferred interrupt the blocking waitFor.
    runInterruptible { waitFor() }
}
