package com.bravetor.pack.audio

import io.ktor.server.application.Application
import io.ktor.server.html.respondHtmlTemplate
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.io.path.inputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.html.pre
import kotlinx.serialization.json.decodeFromStream

// Reads interleaved 16-bit little-endian two-channel samples as pairs.
private fun InputStream.emitSplitPcmChannels(): Flow<Pair<Short, Short>> = flow {
    while (available() > 0) {
        // Each frame is four bytes, one 16-bit sample per channel, in little-endian order to match
        // s16le. If a trailing frame is shorter than four bytes, the short reads throw
        // BufferUnderflowException.
        val buff = ByteBuffer.wrap(readNBytes(4)).also { it.order(ByteOrder.LITTLE_ENDIAN) }
        val s1 = buff.short
        val s2 = buff.short

        emit(s1 to s2)
    }
}

/**
 * Squaring after widening to Int cannot overflow: 32768² is 1073741824. For example, chunk [3, -4]
 * gives sqrt((9 + 16) / 2) ≈ 3.54. A shorter last chunk is averaged over its own size.
 */
private fun Sequence<Short>.rootMeanSquare(chunkSize: Int): Sequence<Double> = this.chunked(chunkSize).map { chunk ->
    chunk.map { it * it }.average().let { sqrt(it) }
}

fun Application.configureReporting(outputDirectory: Path) {
    routing {
        get("report") {
            call.respondHtmlTemplate(Report()) {
                runBlocking {
                    val files = outputDirectory.listDirectoryEntries("audio-capture-test-*")
                        .sortedWith(
                            compareBy<Path> { 
                                // Sorts by the trailing number, so "-10" follows "-2". Names
                                // without one get a null key and sort first. Ties fall back to the
                                // case-insensitive path.
                                Regex("""\D(\d+)$""").find(it.fileName.toString())?.groupValues?.get(1)?.toInt()
                            }.then { p1, p2 ->
                                String.CASE_INSENSITIVE_ORDER.compare(p1.toString(), p2.toString())
                            }
                        )

                    files.asFlow().map {
                        // Graph building starts before it is awaited, while entries still render
                        // in sorted order.
                        it to async {
                            Entry.buildGraphsSvg(
                                it.resolve("captured-audio.trimmed.s16le.pcm"),
                                it.resolve("reference-audio.trimmed.s16le.pcm")
                            )
                        }
                    }.flowOn(Dispatchers.Default.limitedParallelism(5, "Graph building")).collect { (file, graphs) ->
                        try {
                            // A missing or unreadable analysis.json, or a failed graph from await,
                            // renders an error block for that directory only.
                            val report = file.resolve("analysis.json").inputStream().use {
                                JSON.decodeFromStream<AnalysisReport>(it)
                            }
                            
                            entry {
                                this.result = report
                                outputDir { +"$file" }
                                referenceFile { +report.reference.toString() }
                                
                                runBlocking { 
                                    graphs.await().toList().forEach {
                                    graph(it)
                                }
                                }
                            }
                        } catch (e: Exception) {
                            error {
                                pre { +e.stackTraceToString() }
                            }
                        }
                    }
                }
            }
        }
    }
}
