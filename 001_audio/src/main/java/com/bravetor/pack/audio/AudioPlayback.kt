/*
 * Plays byte chunks collected from a flow on a sound output line. At construction it picks the
 * first mixer that matches and opens a line in AudioCapture.FORMAT; when no mixer matches, the
 * line stays null and every emitted chunk is dropped. The line starts on the first emit.
 */
package com.bravetor.pack.audio

import io.ktor.util.logging.KtorSimpleLogger
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.flow.FlowCollector
import org.slf4j.Logger

internal class AudioPlayback(deviceName: String?) : FlowCollector<ByteArray> {

    /**
     * Resolved once during construction, so the device is chosen and opened before any chunk
     * arrives.
     */
    val line: SourceDataLine? = let {
        val lineInfo = DataLine.Info(SourceDataLine::class.java, AudioCapture.FORMAT)
        // First mixer with the requested name (any name if none given) that supports the line
        AudioSystem.getMixerInfo().map { AudioSystem.getMixer(it) }.firstOrNull {
            // Mixers with a different name are rejected without asking whether they support the
            // line.
            if (deviceName == null || it.mixerInfo.name == deviceName) {
                it.isLineSupported(lineInfo)
            } else false
        }.run {
            if (this != null) {
                LOGGER.info(
                    "Opening the playback line on the mixer {} ({})", mixerInfo.name,
                    mixerInfo.description
                )
                getLine(lineInfo) as SourceDataLine
            } else {
                LOGGER.info("No playback device selected")
                null
            }
        }
    }?.also {
        // Opened with the same format used to request it; opening can throw
        // LineUnavailableException, which escapes the constructor.
        it.open(AudioCapture.FORMAT)
    }

    override suspend fun emit(value: ByteArray) {
        line?.let { line ->
            if (!line.isRunning) {
                line.start()
            }
            line.write(value, 0, value.size)
        }
    }

    companion object {

        /**
         * The logger is named after the fully qualified class name, which requireNotNull insists
         * is present.
         */
        internal val LOGGER: Logger = KtorSimpleLogger(requireNotNull(AudioPlayback::class.qualifiedName))
    }
}
