/*
 * Runs one capture test. After beginCapture(), captured chunks are played back and fed, together
 * with a reference recording, into the analysis. The analysis result is written as analysis.json
 * and published through result. stopCapture() stops the capture source, which ends the chunk
 * stream and lets the analysis finish. Both gates are CompletableDeferreds, so they may be
 * triggered before or after execute(), and repeated calls have no effect.
 */
package com.bravetor.pack.audio

import com.bravetor.pack.audio.references.ReferenceProvider
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.json.encodeToStream

internal class AudioCaptureTest(
    val capture: CaptureSource,
    val playback: AudioPlayback,
    val reference: ReferenceProvider.Reference,
    val outputDirectory: Path,
) {
    private val captureStart = CompletableDeferred<Unit>()
    private val captureEnd = CompletableDeferred<Unit>()

    private val _result = CompletableDeferred<AnalysisReport>()
    val result: Deferred<AnalysisReport> = _result

    fun beginCapture() {
        captureStart.complete(Unit)
    }

    fun stopCapture() {
        captureEnd.complete(Unit)
    }

    fun execute(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            captureStart.await()
            // The producer is a child of this coroutine, so if this coroutine fails, the capture
            // is cancelled too.
            val rawCaptureChannel = capture.capture(this)

            // Each chunk reaches playback before the analysis sees it. The unlimited buffer lets
            // the channel keep draining while those steps run.
            val captureFlow = rawCaptureChannel.consumeAsFlow()
                .buffer(Channel.UNLIMITED)
                .onEach { playback.emit(it) }

            val refPath = reference.path
            val chromaprint = analysis(
                captured = captureFlow,
                reference = refPath.inputStream(),
                referenceFormatArgs = Ffmpeg.getFormatArgs(reference.format),
                outputDirectory = outputDirectory,
            ).await()

            val report = AnalysisReport(refPath, chromaprint)
            val analysisPath = outputDirectory.resolve("analysis.json")
            // createFile throws if analysis.json already exists, and the completion handler below
            // then fails result.
            analysisPath.createFile().outputStream().use { JSON.encodeToStream(AnalysisReport.serializer(), report, it) }

            // Completes only after the report file is written. A failed analysis or write fails it
            // instead, so the stop request does not wait forever.
            _result.complete(report)
        }.invokeOnCompletion { cause -> cause?.let { _result.completeExceptionally(it) } }

        scope.launch {
            captureEnd.await()
            capture.stop()
        }
    }

}
