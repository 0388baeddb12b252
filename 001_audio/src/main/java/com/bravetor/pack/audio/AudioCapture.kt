/*
 * Opens a 44.1 kHz, 16-bit, stereo capture line when constructed and turns its audio into a
 * channel of byte chunks. capture() reads the line on an IO coroutine until that coroutine is
 * cancelled or stop() halts the line from another thread.
 */
package com.bravetor.pack.audio

import io.ktor.util.logging.KtorSimpleLogger
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.isActive
import org.slf4j.Logger

class AudioCapture(deviceName: String?) : CaptureSource {

    companion object {
        internal val LOGGER: Logger = KtorSimpleLogger(AudioCapture::class.qualifiedName!!)

        /**
         * Each frame is 4 bytes (2 channels of 2 bytes), so one second of audio is 44100 × 4 =
         * 176400 bytes.
         */
        internal val FORMAT = AudioFormat(
            /*sampleRate = */44100f,
            /*sampleSizeInBits = */16,
            /*channels = */2,
            /*signed = */true,
            /*bigEndian = */false)

        fun listCaptureDevices(): List<Mixer.Info> =
            AudioSystem.getMixerInfo().filter {
                AudioSystem.getMixer(it).isLineSupported(DataLine.Info(TargetDataLine::class.java, FORMAT))
            }
    }

    val line: TargetDataLine

    init {
        val lineInfo: DataLine.Info = DataLine.Info(TargetDataLine::class.java, FORMAT)
        // With a null name, this takes the first mixer that supports FORMAT. first throws
        // NoSuchElementException if no mixer matches.
        val mixer = AudioSystem.getMixerInfo().map { AudioSystem.getMixer(it) }.first { (deviceName == null || it.mixerInfo.name == deviceName) && it.isLineSupported(lineInfo) }
        LOGGER.info("Opening the capture line on the mixer {} ({})", mixer.mixerInfo.name, mixer.mixerInfo.description)
        line = mixer.getLine(lineInfo) as TargetDataLine
        line.open(FORMAT)
    }

    override fun capture(scope: CoroutineScope): ReceiveChannel<ByteArray> = scope.produce(
        context = Dispatchers.IO + CoroutineName("audio-capture"),
        capacity = Channel.UNLIMITED,
    ) {
        LOGGER.info("Capturing")

        // Drops any audio buffered before this capture, so the first chunk starts now.
        line.flush()
        line.start()

        try {
            // The first chunk is read before the line state is checked
            do {
                // 8192 bytes is 2048 frames, about 46 ms. read blocks until the buffer is full or
                // the line is stopped, so the last chunk may be shorter and is trimmed to the
                // bytes read.
                val chunk = ByteArray(8192)
                val read = line.read(chunk, 0, chunk.size)
                send(chunk.copyOfRange(0, read))
            } while(isActive && line.isRunning)
        } finally {
            line.stop()
            line.flush()
        }
    }

    override fun stop() {
        LOGGER.info("Stopping the capture")
        // Stopping the line makes the pending read return and isRunning false, which ends the loop
        // in capture().
        line.stop() // Flush is done when the capture coroutine ends
    }

}
