/*
 * Renders one audio comparison as an HTML block and builds the SVG plots that compare a captured
 * recording with its reference. Entry is a Ktor HTML template: the caller fills the outputDir and
 * referenceFile placeholders, sets result and adds SVG strings through graph(), then apply emits
 * everything inside a single div. buildGraphsSvg reads both files on the IO dispatcher and splits
 * each into left and right channels. It reduces each channel to RMS points, stacks both sources
 * into one data frame and returns one area chart per channel as SVG strings, the type graph()
 * accepts.
 */
package com.bravetor.pack.audio

import io.ktor.server.html.Placeholder
import io.ktor.server.html.PlaceholderList
import io.ktor.server.html.Template
import io.ktor.server.html.each
import io.ktor.server.html.insert

import java.nio.file.Path
import kotlin.io.path.inputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import kotlinx.html.DIV
import kotlinx.html.FlowContent
import kotlinx.html.div
import kotlinx.html.h2
import kotlinx.html.p
import kotlinx.html.pre
import kotlinx.html.unsafe
import kotlinx.serialization.encodeToString

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.dataFrameOf
import org.jetbrains.kotlinx.kandy.dsl.categorical
import org.jetbrains.kotlinx.kandy.dsl.plot
import org.jetbrains.kotlinx.kandy.ir.Plot
import org.jetbrains.kotlinx.kandy.letsplot.export.toSVG
import org.jetbrains.kotlinx.kandy.letsplot.feature.layout
import org.jetbrains.kotlinx.kandy.letsplot.layers.area
import org.jetbrains.kotlinx.kandy.util.color.Color

internal class Entry : Template<FlowContent> {

    val outputDir = Placeholder<FlowContent>()
    val referenceFile = Placeholder<FlowContent>()

    /**
     * Drives the outer div's CSS class and is serialized into the pre block; while null, the div
     * gets no class.
     */
    var result: AnalysisReport? = null

    /**
     * Each call to graph appends one entry here, and apply renders them in insertion order.
     */
    private val _graph = PlaceholderList<FlowContent, DIV>()

    override fun FlowContent.apply() {
        // A passed report gives class "passed", a failed one "failed", and no report leaves the
        // div unclassed.
        val classes = when (result?.passed) {
            true -> "passed"
            false -> "failed"
            null -> null
        }
        div(classes) {
            h2(classes = null) {
                insert(outputDir)
            }
            p(classes = null) {
                insert(referenceFile)
            }

            // Every stored graph is wrapped in its own div with class "graph".
            each(_graph) {
                div("graph") {
                    insert(it)
                }
            }

            pre {
                +JSON.encodeToString(result)
            }
        }
    }

    /**
     * The SVG text is written without escaping, so it must already be valid markup.
     */
    fun graph(svg: String) {
        _graph {
            unsafe {
                raw(svg)
            }
        }
    }

    companion object {
        suspend fun buildGraphsSvg(captured: Path, reference: Path): Pair<String, String> {
            // Each file is split into its two channels, each reduced to RMS values over 512-sample windows.
            val (pcmCaptured, pcmReference) = listOf(captured, reference).map { pcm ->
                pcm.inputStream()
                    .let { it.emitSplitPcmChannels().flowOn(Dispatchers.IO) }
                    .toList().unzip().toList()
                    .map {
                        // A channel of 5120 samples yields 10 RMS points here.
                        it.asSequence().rootMeanSquare(chunkSize = 512).toList()
                    }
                    .let { (l, r) -> l to r }
            }

            // Concatenating the two index ranges restarts x at 0 for each source, so both curves
            // overlay on one axis while the s columns label each row. Because left and right
            // columns share one frame, the summed left lengths must equal the summed right
            // lengths.
            val data = dataFrameOf(
                "xl" to pcmCaptured.first.indices + pcmReference.first.indices,
                "xr" to pcmCaptured.second.indices + pcmReference.second.indices,
                "yl" to pcmCaptured.first + pcmReference.first,
                "yr" to pcmCaptured.second + pcmReference.second,
                "sl" to pcmCaptured.first.map { "Captured" } + pcmReference.first.map { "Reference" },
                "sr" to pcmCaptured.second.map { "Captured" } + pcmReference.second.map { "Reference" }
            )
            // The captured series is drawn in the lighter shade and the reference in the darker
            // one.
            val svgLeft = data.plot(
                xCol = "xl",
                yCol = "yl",
                sourceCol = "sl",
                title = "Left channel",
                colorCaptured = Color.LIGHT_GREEN,
                colorReference = Color.GREEN
            ).toSVG()
            val svgRight = data.plot(
                xCol = "xr",
                yCol = "yr",
                sourceCol = "sr",
                title = "Right channel",
                colorCaptured = Color.LIGHT_BLUE,
                colorReference = Color.BLUE
            ).toSVG()
            return Pair(svgLeft, svgRight)
        }

        private fun DataFrame<*>.plot(
            title: String,
            xCol: String,
            yCol: String,
            sourceCol: String,
            colorCaptured: Color,
            colorReference: Color,
        ): Plot {
            return plot {
                area {
                    x(xCol)
                    y(yCol)

                    // Both fill and outline map the source label through the same categorical
                    // scale, so each source keeps one colour.
                    fillColor(sourceCol) {
                        scale = categorical(
                            "Captured" to colorCaptured,
                            "Reference" to colorReference
                        )
                    }
                    borderLine.color(sourceCol) {
                        scale = categorical(
                            "Captured" to colorCaptured,
                            "Reference" to colorReference
                        )
                    }
                    // The low opacity keeps the overlapping areas visible through each other.
                    alpha = 0.15
                    layout {
                        size = 1885 to 450
                        this.title = title
                    }
                }
            }
        }
    }
}
