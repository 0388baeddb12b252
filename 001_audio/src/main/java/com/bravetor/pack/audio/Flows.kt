/*
 * Helpers that turn blocking streams into coroutine flows, combine or copy flows through channels,
 * and send a byte flow to a process. Work moves from flows into channels and back again.
 * Cancellation is checked between blocking reads.
 */
package com.bravetor.pack.audio

import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.produceIn
import kotlinx.io.Source
import kotlinx.io.readLine

// Pairs up elements of both flows until both are closed; the shorter side yields nulls.
fun <T, U> Flow<T>.zipLongest(
    other: Flow<U>,
    coroutineContext: CoroutineContext = EmptyCoroutineContext
): Flow<Pair<T?, U?>> = flow {
    // Each flow is read through its own channel in a new scope built from coroutineContext, so the
    // two are read at the same time.
    val first = this@zipLongest.produceIn(CoroutineScope(coroutineContext))
    val second = other.produceIn(CoroutineScope(coroutineContext))
    while (true) {
        // A closed channel answers at once with no value, so once one side ends, later pairs get
        // null on that side; flows [1,2] and [a] give (1,a) then (2,null).
        val t = first.receiveCatching()
        val u = second.receiveCatching()
        // A channel that was closed by a failure reports that failure, so it is thrown before the
        // closed check.
        t.exceptionOrNull()?.let { throw it }
        u.exceptionOrNull()?.let { throw it }
        if (t.isClosed && u.isClosed) break
        emit(t.getOrNull() to u.getOrNull())
    }
}

context(scope: CoroutineScope)
fun <T> Flow<T>.produceCopies(numCopies: Int): List<ReceiveChannel<T>> {
    // Zero copies is allowed; the flow is still collected and its values are dropped.
    require(numCopies >= 0)

    // Create a list of channels for each copy
    val copies = List(numCopies) { Channel<T>(Channel.UNLIMITED) }

    // Launch a coroutine to produce values from this flow
    scope.launch {
        // On normal end the cause is null, so receivers just see the channels closed.
        this@produceCopies
            .onCompletion { cause -> copies.forEach { it.close(cause) } }
            .collect { value ->
                copies.forEach { channel ->
                    channel.send(value)
                }
            }
    }

    return copies
}

fun InputStream.toByteArrayFlow(
    chunkSize: Int = DEFAULT_BUFFER_SIZE,
    context: CoroutineContext = Dispatchers.IO
): Flow<ByteArray> = flow {
    while (currentCoroutineContext().isActive) {
        val bytes = this@toByteArrayFlow.readNBytes(chunkSize)
        // readNBytes blocks until it has chunkSize bytes or the stream ends, so an empty array
        // means the end.
        if (bytes.isEmpty()) break
        emit(bytes)
    }
}.flowOn(context)

fun Source.toLineFlow(): Flow<String> = flow {
    do {
        val line = this@toLineFlow.readLine()
        // A null line means nothing more could be read, so it is skipped and not emitted.
        line?.let { emit(it) }
    } while (!this@toLineFlow.exhausted())
}

fun Flow<ByteArray>.forwardToProcess(
    process: Process,
    coroutineContext: CoroutineContext = EmptyCoroutineContext
): ProcessFlows = ProcessFlows(process, coroutineContext)
    .apply { output(this@forwardToProcess) }
