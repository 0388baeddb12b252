/*
 * Serves a "report" page that lists the audio capture test directories in an output directory,
 * with a styled entry for each and a stack trace for each one that cannot be read.
 * configureReporting finds and sorts the directories and starts one graph-building task per
 * directory. It then decodes each directory's analysis.json into an entry on the Report template.
 * Report gathers entries and errors into two placeholder lists and renders them under a fixed
 * stylesheet. The file also holds helpers that split interleaved PCM samples and compute chunked
 * root-mean-square values.
 */
package com.bravetor.pack.audio

import io.ktor.server.html.PlaceholderList
import io.ktor.server.html.Template
import io.ktor.server.html.each
import io.ktor.server.html.insert

import kotlinx.css.*
import kotlinx.css.properties.border

import kotlinx.html.FlowContent
import kotlinx.html.HTML
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.style
import kotlinx.html.title
import kotlinx.html.unsafe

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
import kotlinx.coroutines.supervisorScope
import kotlinx.html.pre
import kotlinx.serialization.json.decodeFromStream

/**
 * A basic HTML template.
 */
private class Report : Template<HTML> {

    /**
     * Each call appends one Entry, built by block, to the entry list, and entries render in call
     * order.
     */
    fun entry(block: Entry.() -> Unit) {
        _entry {
            insert(Entry(), block)
        }
    }

    /**
     * Reported audio checks.
     */
    private val _entry = PlaceholderList<FlowContent, FlowContent>()

    /**
     * Reported test errors.
     */
    val error = PlaceholderList<FlowContent, FlowContent>()

    /**
     * All entries render before all errors in the same div, so a failed directory shows after
     * every successful one whatever its sort position.
     */
    override fun HTML.apply() {
        head {
            title { +"Audio testsuite report" }
            style {
                unsafe {
                    // The stylesheet is built with kotlinx.css and written raw into the style
                    // element.
                    raw(CssBuilder().apply {
                        rule("body") {
                            fontFamily = "sans-serif"
                        }
                        rule("pre") {
                            width = 100.pct
                            border(1.px, BorderStyle.solid, Color.darkGray)
                            backgroundColor = Color.lightGray.withAlpha(0.5).blend(Color.white)
                        }
                        rule(".passed, .failed") {
                            padding(0.5.em)

                            rule("h2") {
                                margin(0.5.em)

                                // Styles the heading's ::before pseudo-element as a small white
                                // label; the .passed and .failed rules below supply its text and
                                // background.
                                before {
                                    display = Display.inline
                                    borderRadius = 1.em
                                    marginRight = 1.em
                                    padding(0.5.em)
                                    color = Color.white
                                    fontSize = 12.pt
                                }
                            }
                        }
                        // The first block in a container gets no top margin, so spacing appears
                        // only between blocks.
                        rule(".passed:not(:first-child), .failed:not(:first-child)") {
                            marginTop = 0.5.em
                        }
                        rule(".passed") {
                            // One base colour gives both the pale block background and the dark
                            // label background.
                            val color = Color.lime
                            backgroundColor = color.lighten(75).desaturate(50)

                            rule("h2::before") {
                                content = QuotedString("Passed")
                                backgroundColor = color.darken(50)
                            }
                        }
                        rule(".failed") {
                            val color = Color.red
                            backgroundColor = color.lighten(75).desaturate(50)

                            rule("h2::before") {
                                content = QuotedString("Failed")
                                backgroundColor = color.darken(50)
                            }
                        }
                    }.toString())
                }
            }
        }
        body {
            h1 { +"Audio testsuite report" }
            div {
                each(_entry) {
                    insert(it)
                }
                each(error) {
                    insert(it)
                }
            }
        }
    }

}

// Reads interleaved 16-bit little-endian two-channel samples as pairs.
internal fun InputStream.emitSplitPcmChannels(): Flow<Pair<Short, Short>> = flow {
    // Each pass reads one four-byte frame, so bytes 01 00 FF FF become the pair (1, -1).
    while (available() > 0) {
        // ByteBuffer reads big-endian by default, so the order must be set before the shorts are
        // read.
        val buff = ByteBuffer.wrap(readNBytes(4)).also { it.order(ByteOrder.LITTLE_ENDIAN) }
        val s1 = buff.short
        val s2 = buff.short

        emit(s1 to s2)
    }
}

/**
 * Squares are computed as Int, so a Short cannot overflow. The last chunk may be shorter than
 * chunkSize. For example, the chunk [3, -4] gives (9 + 16) / 2 = 12.5, whose square root is about
 * 3.54.
 */
internal fun Sequence<Short>.rootMeanSquare(chunkSize: Int): Sequence<Double> = this.chunked(chunkSize).map { chunk ->
    chunk.map { it * it }.average().let { sqrt(it) }
}

/**
 * Registers GET "report", which rebuilds the whole page from disk on every request.
 */
fun Application.configureReporting(outputDirectory: Path) {
    routing {
        get("report") {
            call.respondHtmlTemplate(Report()) {
                // runBlocking lets the non-suspending template builder run coroutines.
                // supervisorScope returns only after every async child finishes, and one child's
                // failure does not cancel the others.
                runBlocking { supervisorScope {
                    val files = outputDirectory.listDirectoryEntries("audio-capture-test-*")
                        .sortedWith(
                            compareBy<Path> { 
                                // The primary key is the digit run after the last non-digit at the
                                // end of the name, so "...-2" sorts before "...-10". Names without
                                // trailing digits get a null key, which sorts first. Ties fall
                                // back to the case-insensitive full path.
                                Regex("""\D(\d+)$""").find(it.fileName.toString())?.groupValues?.get(1)?.toInt()
                            }.then { p1, p2 ->
                                String.CASE_INSENSITIVE_ORDER.compare(p1.toString(), p2.toString())
                            }
                        )

                    files.asFlow().map {
                        // Graph building starts before it is awaited, while entries still render
                        // in sorted order. Under supervisorScope a failed graph stays in its
                        // Deferred instead of cancelling the whole report.
                        it to async {
                            Entry.buildGraphsSvg(
                                it.resolve("captured-audio.trimmed.s16le.pcm"),
                                it.resolve("reference-audio.trimmed.s16le.pcm")
                            )
                        }
                    }.flowOn(Dispatchers.Default.limitedParallelism(5, "Graph building")).collect { (file, graphs) ->
                        try {
                            // A missing or undecodable analysis.json throws here, and the catch
                            // below turns it into an error block.
                            val report = file.resolve("analysis.json").inputStream().use {
                                JSON.decodeFromStream<AnalysisReport>(it)
                            }
                            
                            // The block is stored and runs only when the template renders the
                            // entry list, after this collection has finished.
                            entry {
                                this.result = report
                                outputDir { +"$file" }
                                referenceFile { +report.reference.toString() }
                                
                                // This block runs during rendering, when no coroutine is
                                // available, so runBlocking is needed. By then supervisorScope has
                                // waited for every graph, so await returns at once or rethrows
                                // that graph's failure.
                                runBlocking { 
                                    graphs.await().toList().forEach {
                                    graph(it)
                                }
                                }
                            }
                        } catch (e: Exception) {
                            error {
                                // The full stack trace appears preformatted under the stylesheet's
                                // pre rule.
                                pre { +e.stackTraceToString() }
                            }
                        }
                    }
                } }
            }
        }
    }
}
