package com.bravetor.pack.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.io.RawSource
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.io.discardingSink
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class ProcessFlows(
  val process: Process,
  val coroutineContext: CoroutineContext = EmptyCoroutineContext,
) {

  /**
   * Dispatchers.IO keeps the blocking stream reads and writes off other threads. A dispatcher in
   * the given context replaces it, because the right side of plus wins.
   */
  private val coroutineScope = CoroutineScope(Dispatchers.IO + coroutineContext)

  fun output(flow: Flow<ByteArray>) {
    flow
      .onEach { process.outputStream.write(it) }
      .onCompletion { process.outputStream.close() }
      .launchIn(coroutineScope)
  }

  /**
   * Each of these calls starts a coroutine that drains the stream and then closes it. Use only one
   * of them per stream, because two readers would split the bytes.
   */
  fun discardInput(): ProcessFlows {
    coroutineScope.launch {
      process.inputStream.use {
        it.asSource().buffered().transferTo(discardingSink())
      }
    }
    return this
  }

  fun discardError(): ProcessFlows {
    coroutineScope.launch {
      process.errorStream.use {
        it.asSource().buffered().transferTo(discardingSink())
      }
    }
    return this
  }

  fun printErrorOnFailure(): ProcessFlows {
    coroutineScope.launch {
      // stderr is read to its end before the exit value is awaited, so a full pipe cannot block
      // the process; the exit value then decides whether the output is printed or dropped.
      val error = process.errorStream.use { it.readBytes() }
      val exitValue = process.onExit().await().exitValue()
      if (exitValue != 0) {
        System.err.println("The process exited with the value $exitValue.")
        System.out.write(error)
      }
    }
    return this
  }

  fun forwardInput(): Flow<ByteArray> {
    // Fails the scope when the process exits with a non-zero value.
    coroutineScope.launch {
      val process = process.onExit().await()
      if (process.exitValue() != 0) {
        error("Process ${this@ProcessFlows.process} exited with the value ${this@ProcessFlows.process.exitValue()} (in ${coroutineContext})")
      }
    }
    // The flow fails as well, because this scope has no parent: a failed process must not read as a
    // complete output to whoever collects it.
    return process.inputStream.toByteArrayFlow(context = coroutineContext).onCompletion { cause ->
      process.inputStream.close()
      if (cause == null) check(process.onExit().await().exitValue() == 0) { "Process $process exited with the value ${process.exitValue()}" }
    }
  }

  fun forwardError(): Flow<ByteArray> {
    // Fails the scope when the process exits with a non-zero value.
    coroutineScope.launch {
      val process = process.onExit().await()
      if (process.exitValue() != 0) {
        error("Process ${this@ProcessFlows.process} exited with the value ${this@ProcessFlows.process.exitValue()} (in ${coroutineContext})")
      }
    }
    return process.errorStream.toByteArrayFlow(context = coroutineContext).onCompletion { process.errorStream.close() }
  }

  /**
   * This class does not close the returned source, so the caller must close it.
   */
  fun errorSource(): RawSource {
    return process.errorStream.asSource()
  }
}
