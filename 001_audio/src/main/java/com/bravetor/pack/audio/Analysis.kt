package com.bravetor.pack.audio

import io.ktor.util.logging.KtorSimpleLogger
import java.io.InputStream
import java.nio.file.Path
import kotlin.io.path.appendBytes
import kotlin.io.path.createFile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.io.buffered
import org.slf4j.Logger

internal val LOGGER: Logger = KtorSimpleLogger("com.bravetor.pack.audio.analysis")

/**
 * Analysis of the captured audio.
 *
 * 1. The captured audio is copied to a file.
 * 2. The captured audio is analyzed with `astats`.
 * 3. The captured audio is written to a file after its DC offset is fixed.
 * 4. Chromaprint is generated for the captured audio once its DC offset is fixed and its silences are trimmed.
 * 5. The reference audio is converted into raw PCM.
 * 6. The reference audio is copied to a file.
 * 7. Chromaprint is generated for the reference audio once its silences are trimmed.
 *
 * This function is not `suspend` so it starts the coroutines and immediately returns,
 * the actual work is done asynchronously.
 */
fun CoroutineScope.analysis(
    captured: Flow<ByteArray>,
    reference: InputStream,
    referenceFormatArgs: List<String>,
    outputDirectory: Path,
): Deferred<AnalysisReport.Chromaprint> {
    // Prepare output files.
    val capturedAudioFile = outputDirectory.resolve("captured-audio.s16le.pcm").createFile()
    // createFile() throws if the file already exists, so every run needs an outputDirectory
    // without these names.
    val capturedAudioDcFixedFile = outputDirectory.resolve("captured-audio.dcfixed.s16le.pcm").createFile()
    val capturedAudioTrimmedStartFile = outputDirectory.resolve("captured-audio.trimmed-start.s16le.pcm").createFile()
    val capturedAudioTrimmedFile = outputDirectory.resolve("captured-audio.trimmed.s16le.pcm").createFile()
    val capturedAudioChromaprintLeftChannelFile =
        outputDirectory.resolve("captured-chromaprint-left-channel.bin").createFile()
    val capturedAudioChromaprintRightChannelFile =
        outputDirectory.resolve("captured-chromaprint-right-channel.bin").createFile()

    // Copy captured data to a file, then split the flow into multiple consumers.
    val capturedCopies =
        captured.onEach { capturedAudioFile.appendBytes(it) }
            // Multiply the captured data so it can be consumed multiple times.
            .produceCopies(2)

    val capturedStats =
        async {
            val astats = Astats()
            // ffmpeg reports astats on stderr, so stdout is dropped and the stats are parsed line
            // by line from the error stream.
            capturedCopies[0].consumeAsFlow()
                .forwardToProcess(Ffmpeg.astats, CoroutineName("captured-astats"))
                .discardInput()
                .errorSource()
                .buffered()
                .toLineFlow()
                .collect(astats)
            astats.stats
        }

    // Fix DC offset of captured data and write it to a file.
    val dcFixed =
        async {
            // A missing or unparsable offset falls back to 0.0, which leaves that channel
            // uncorrected. The offsets are negated below so that ffmpeg cancels them.
            val offsetL =
                capturedStats.await()["1"]?.get("DC offset")?.toDoubleOrNull() ?: run {
                    LOGGER.warn("Could not determine the DC offset for the left channel")
                    0.0
                }
            val offsetR =
                capturedStats.await()["2"]?.get("DC offset")?.toDoubleOrNull() ?: run {
                    LOGGER.warn("Could not determine the DC offset for the right channel")
                    0.0
                }
            // Fix DC offset and write to a file, then split the flow into multiple consumers.
            capturedCopies[1].consumeAsFlow()
                .forwardToProcess(Ffmpeg.fixDcOffset(-offsetL, -offsetR), CoroutineName("captured-fix-dc-offset"))
                .printErrorOnFailure()
                .forwardInput()
                .onEach(capturedAudioDcFixedFile::appendBytes)
                .produceCopies(2)
        }

    val captureNoiseThresholdDb =
        async {
            // min() picks the quieter channel, so trimming keeps anything louder than either
            // channel's floor.
            computeNoiseLevelDb(capturedStats.await()).toList().min().let {
                // Saturate instead of overflowing.
                val level =
                    try {
                        // The threshold is 10 dB below the quieter channel's RMS level. An RMS of
                        // -inf becomes Int.MIN_VALUE, and subtracting from that would overflow,
                        // hence the saturation. For example, RMS -35.7 dB truncates to -35, giving
                        // "-45dB".
                        Math.subtractExact(it, 10)
                    } catch (e: ArithmeticException) {
                        Int.MIN_VALUE
                    }
                "${level}dB"
            }.also { LOGGER.debug("Capture noise threshold: {}", it) }
        }
    val capturedChromaprint =
        async {
            // Trim silences at the beginning and end.
            dcFixed.await()[1].consumeAsFlow()
                .forwardToProcess(Ffmpeg.trimSilencesStart(captureNoiseThresholdDb.await()), CoroutineName("captured-trim-silences-start"))
                .printErrorOnFailure()
                .forwardInput()
                .onEach(capturedAudioTrimmedStartFile::appendBytes)
                .forwardToProcess(Ffmpeg.trimSilencesEnd(captureNoiseThresholdDb.await()), CoroutineName("captured-trim-silences-end"))
                .printErrorOnFailure()
                .forwardInput()
                .onEach(capturedAudioTrimmedFile::appendBytes)
                .produceCopies(2)
        }

    val capturedChromaprintLeft =
        async {
            // The result is a cold flow. The chromaprint file is written only when
            // ChromaprintComparison collects it, one append per byte.
            capturedChromaprint.await()[0].consumeAsFlow()
                .forwardToProcess(Ffmpeg.generateChromaprint(0), CoroutineName("captured-chromaprint-c0"))
                .printErrorOnFailure()
                .forwardInput()
                .flatMapConcat { it.asIterable().asFlow() }
                .onEach { capturedAudioChromaprintLeftChannelFile.appendBytes(byteArrayOf(it)) }
        }

    val capturedChromaprintRight =
        async {
            capturedChromaprint.await()[1].consumeAsFlow()
                .forwardToProcess(Ffmpeg.generateChromaprint(1), CoroutineName("captured-chromaprint-c1"))
                .printErrorOnFailure()
                .forwardInput()
                .flatMapConcat { it.asIterable().asFlow() }
                .onEach { capturedAudioChromaprintRightChannelFile.appendBytes(byteArrayOf(it)) }
        }

    // Prepare output files.

    val referenceAudioFile = outputDirectory.resolve("reference-audio.s16le.pcm").createFile()
    // Like the captured files, these must not exist yet, or createFile() throws.
    val referenceAudioTrimmedStartFile = outputDirectory.resolve("reference-audio.trimmed-start.s16le.pcm").createFile()
    val referenceAudioTrimmedFile = outputDirectory.resolve("reference-audio.trimmed.s16le.pcm").createFile()
    val referenceAudioChromaprintLeftChannelFile =
        outputDirectory.resolve("reference-chromaprint-left-channel.bin").createFile()
    val referenceAudioChromaprintRightChannelFile =
        outputDirectory.resolve("reference-chromaprint-right-channel.bin").createFile()

    // Convert reference data to PCM and copy to a file, then split in 2 flows.
    val referenceCopies =
        reference.toByteArrayFlow()
            .onCompletion { reference.close() }
            .forwardToProcess(Ffmpeg.toPcmS16LeStereo44100(referenceFormatArgs), CoroutineName("reference-to-pcm"))
            .printErrorOnFailure()
            .forwardInput()
            .onEach { referenceAudioFile.appendBytes(it) }
            // Multiply the reference data so it can be consumed multiple times.
            .produceCopies(2)

    val referenceStats =
        async {
            val astats = Astats()
            referenceCopies[0].consumeAsFlow()
                .forwardToProcess(Ffmpeg.astats, CoroutineName("reference-astats"))
                .discardInput()
                .errorSource()
                .buffered()
                .toLineFlow()
                .collect(astats)
            astats.stats
        }

    // The same rule as for the captured audio applies: 10 dB below the quieter channel, saturating
    // at Int.MIN_VALUE.
    val referenceNoiseThresholdDb =
        async {
            computeNoiseLevelDb(referenceStats.await()).toList().min().let {
                // Saturate instead of overflowing.
                val level =
                    try {
                        Math.subtractExact(it, 10)
                    } catch (e: ArithmeticException) {
                        Int.MIN_VALUE
                    }
                "${level}dB"
            }.also { LOGGER.debug("Reference noise threshold db: {}", it) }
        }

    val referenceChromaprint =
        async {
            // Trim silences at the beginning and end.
            referenceCopies[1].consumeAsFlow()
                .forwardToProcess(Ffmpeg.trimSilencesStart(referenceNoiseThresholdDb.await()), CoroutineName("reference-trim-silences-start"))
                .printErrorOnFailure()
                .forwardInput()
                .onEach(referenceAudioTrimmedStartFile::appendBytes)
                .forwardToProcess(Ffmpeg.trimSilencesEnd(referenceNoiseThresholdDb.await()), CoroutineName("reference-trim-silences-end"))
                .printErrorOnFailure()
                .forwardInput()
                .onEach(referenceAudioTrimmedFile::appendBytes)
                .produceCopies(2)
        }

    val referenceChromaprintLeft =
        async {
            referenceChromaprint.await()[0].consumeAsFlow()
                .forwardToProcess(Ffmpeg.generateChromaprint(0), CoroutineName("reference-chromaprint-c0"))
                .printErrorOnFailure()
                .forwardInput()
                .flatMapConcat { it.asIterable().asFlow() }
                .onEach { referenceAudioChromaprintLeftChannelFile.appendBytes(byteArrayOf(it)) }
        }

    val referenceChromaprintRight =
        async {
            referenceChromaprint.await()[1].consumeAsFlow()
                .forwardToProcess(Ffmpeg.generateChromaprint(1), CoroutineName("reference-chromaprint-c1"))
                .printErrorOnFailure()
                .forwardInput()
                .flatMapConcat { it.asIterable().asFlow() }
                .onEach { referenceAudioChromaprintRightChannelFile.appendBytes(byteArrayOf(it)) }
        }

    // This awaits the four chromaprint flows, which cannot be ready before the stats, the DC fix
    // and the trims complete. Collection happens inside ChromaprintComparison on Dispatchers.IO.
    return async(Dispatchers.IO + CoroutineName("analysis")) {
        ChromaprintComparison(
            capturedChromaprintLeft,
            capturedChromaprintRight,
            referenceChromaprintLeft,
            referenceChromaprintRight,
        )(this)
    }
}

/**
 * This returns the truncated RMS level of channel "1" first and channel "2" second.
 */
private fun computeNoiseLevelDb(astats: Map<String, Map<String, String>>): Pair<Int, Int> {
    val (left, right) =
        listOf("1", "2").map { channel ->
            // Astats can return nan, -nan, inf and -inf for the RMS level
            (
                astats[channel]?.get("RMS level dB")
                    ?.let {
                        when (it) {
                            "nan", "-nan" -> Double.NaN
                            "inf" -> Double.POSITIVE_INFINITY
                            "-inf" -> Double.NEGATIVE_INFINITY
                            else -> it.toDouble()
                        }
                    } ?: Double.NaN
            ).also { LOGGER.debug("RMS level dB = {}", it) }
                .toInt().also { LOGGER.debug("Noise threshold: $it dB") }
        }
    return left to right
}
