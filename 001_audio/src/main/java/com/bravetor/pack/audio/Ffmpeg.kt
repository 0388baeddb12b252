/*
 * Starts ffmpeg and ffprobe processes that pass raw signed 16-bit little-endian stereo 44.1 kHz
 * PCM through stdin and stdout, so a caller can chain them by piping one process's output into the
 * next one's input. toPcmS16LeStereo44100 decodes any input into that shared format, and the
 * trimming, statistics, fingerprint and DC-shift processes all expect it on stdin. getFormatArgs
 * turns a ReferenceFormat into ffmpeg input flags for headerless data. getFormat passes those
 * flags to ffprobe and parses its text report into AudioFormat values, except for PCM, which
 * returns the configured values without running ffprobe. Every process is started at once, and the
 * caller must feed, drain and end it.
 */
package com.bravetor.pack.audio

import com.bravetor.pack.audio.references.ReferenceFormat
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.sequences.sequence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object Ffmpeg {

    /**
     * Outputs PCM 16bit stereo to stdout.
     */
    fun toPcmS16LeStereo44100(formatArgs: List<String> = emptyList()): Process = ProcessBuilder(
        listOf("ffmpeg", "-y", "-hide_banner") +
                formatArgs +
                listOf(
                    "-i", "-",
                    "-f", "s16le",
                    "-ar", "44100",
                    "-ac", "2",
                    "-",
                )
    ).start()

    /**
     * Use with [toPcmS16LeStereo44100]
     */
    fun trimSilencesStart(threshold: String): Process = ProcessBuilder(
        listOf(
            "ffmpeg", "-y", "-hide_banner",
            "-f", "s16le",
            "-ar", "44100",
            "-ac", "2",
            "-i", "-",
            "-af", "silenceremove=start_periods=1:start_threshold=${threshold}",
            "-f", "s16le",
            "-ar", "44100",
            "-ac", "2",
            "-",
        )
    ).start()

    /**
     * Reverses the audio, removes its leading silence, then reverses it back, so only trailing
     * silence is cut; areverse must hold the whole input before it emits anything.
     */
    fun trimSilencesEnd(threshold: String): Process = ProcessBuilder(
        listOf(
            "ffmpeg", "-y", "-hide_banner",
            "-f", "s16le",
            "-ar", "44100",
            "-ac", "2",
            "-i", "-",
            "-af", "areverse,silenceremove=start_periods=1:start_threshold=${threshold},areverse",
            "-f", "s16le",
            "-ar", "44100",
            "-ac", "2",
            "-",
        )
    ).start()

    /**
     * Each read of this property starts a new process. The audio goes to the null muxer, so
     * nothing useful reaches stdout, and the statistics come only from what ffmpeg writes to
     * stderr.
     */
    val astats: Process
        get() = ProcessBuilder(
            listOf(
                "ffmpeg",
                "-y",
                "-nostats",
                "-f", "s16le",
                "-ar", "44100",
                "-ac", "2",
                "-i", "-",
                "-af", "astats=metadata=1",
                "-f", "null",
                "-",
            )
        ).start()

    /**
     * pan keeps one channel as mono, c0 for left and c1 for right. apad with whole_dur=10 pads the
     * result to at least 10 seconds before the raw Chromaprint fingerprint is written to stdout.
     */
    fun generateChromaprint(channel: Int): Process = ProcessBuilder(
        listOf(
            "ffmpeg",
            "-y",
            "-hide_banner",
            "-f", "s16le",
            "-ar", "44100",
            "-ac", "2",
            "-i", "-",
            "-af", "pan=mono|c0=c${channel},apad=whole_dur=10",
            "-f", "chromaprint",
            "-fp_format", "raw",
            "-",
        )
    ).start()

    /**
     * Splits stereo into L and R, applies a separate dcshift to each (a fraction of full scale, so
     * 0.01 lifts that channel by 1%), and merges them back into one stereo stream.
     */
    fun fixDcOffset(shiftL: Double, shiftR: Double): Process = ProcessBuilder(
        listOf(
            "ffmpeg",
            "-y",
            "-f", "s16le",
            "-ar", "44100",
            "-ac", "2",
            "-i", "-",
            "-filter_complex", "[0:a]channelsplit=channel_layout=stereo[L][R];[L]dcshift=$shiftL[Lfix];[R]dcshift=$shiftR[Rfix];[Lfix][Rfix]amerge=inputs=2[out]",
            "-map", "[out]",
            "-f", "s16le",
            "-ar", "44100",
            "-ac", "2",
            "-",
        )
    ).start()

    /**
     * True if any name element of the path equals name exactly, or if the last element contains
     * name ignoring case. For a/Refs/x.wav, "Refs" matches by element and "X" matches through the
     * file name; the root is not one of the elements.
     */
    fun pathContains(path: Path, name: String): Boolean = path.any { it.toString() == name } || path.name.contains(
        name,
        ignoreCase = true
    )

    /**
     * Builds the ffmpeg input flags that must come before the input for headerless audio. Any
     * other encoding gets an empty list, so ffprobe is left to detect the container itself. A null
     * field throws NullPointerException through !!, except channels, which throws
     * IllegalArgumentException.
     */
    fun getFormatArgs(configured: ReferenceFormat): List<String> = when (configured.encoding) {
        Encoding.PCM -> listOf(
            "-f", buildString {
                append(
                    when (configured.signedness!!) {
                        ReferenceFormat.Signedness.SIGNED -> "s"
                        ReferenceFormat.Signedness.UNSIGNED -> "u"
                    }
                )
                append(configured.bitDepth!!)
                // Only sizes above one byte get an endianness suffix, so signed 8-bit gives "s8",
                // while unsigned 16-bit little-endian gives "u16le".
                if (configured.bitDepth!! > 8) {
                    append(
                        when (configured.endianness!!) {
                            ReferenceFormat.Endianness.LITTLE_ENDIAN -> "le"
                            ReferenceFormat.Endianness.BIG_ENDIAN -> "be"
                        }
                    )
                }
            },
            "-ar", configured.sampleRate!!.toString(),
            "-ac", when (configured.channels) {
                Channels.MONO -> "1"
                Channels.STEREO -> "2"
                null -> throw IllegalArgumentException("configured.channels is null")
            },
        )
        Encoding.G711_ALAW -> listOf(
            "-f", "alaw",
            "-ar", configured.sampleRate!!.toString(),
            "-ch_layout", when (configured.channels) {
                Channels.MONO -> "mono"
                Channels.STEREO -> "stereo"
                null -> throw IllegalArgumentException("configured.channels is null")
            },
        )
        Encoding.G711_ULAW -> listOf(
            "-f", "mulaw",
            "-ar", configured.sampleRate!!.toString(),
            "-ch_layout", when (configured.channels) {
                Channels.MONO -> "mono"
                Channels.STEREO -> "stereo"
                null -> throw IllegalArgumentException("configured.channels is null")
            },
        )
        else -> emptyList()
    }

    /**
     * Probes the file at [path] with ffprobe and returns the formats of its audio streams.
     * For PCM, the [configured] format is returned as is.
     */
    suspend fun getFormat(
        path: Path,
        configured: ReferenceFormat
    ): List<AudioFormat> = coroutineScope {
        // For PCM every optional field of configured must be set, because the result is built
        // straight from them and no probing happens.
        when (configured.encoding) {
            Encoding.PCM -> return@coroutineScope listOf(
                AudioFormat(
                    encoding = Encoding.PCM,
                    channels = configured.channels!!,
                    sampleRate = configured.sampleRate!!,
                    bitDepth = configured.bitDepth!!,
                    signedValues = configured.signedness!! == ReferenceFormat.Signedness.SIGNED,
                    bigEndian = configured.endianness!! == ReferenceFormat.Endianness.BIG_ENDIAN,
                )
            )
            else -> Unit
        }

        val additionalArgs = getFormatArgs(configured)
        // The format flags precede the absolute path, so ffprobe applies them to that input.
        val commands = listOf("ffprobe", "-hide_banner") + additionalArgs + path.toAbsolutePath().toString()

        // ffprobe prints its stream report on stderr, so merging stderr into inputStream is what
        // lets the report be parsed below.
        val process = ProcessBuilder(commands)
            .redirectErrorStream(true)
            .start()

        // Waits for exit on the IO dispatcher, so the blocking waitFor does not occupy the calling
        // coroutine's thread.
        val result = async(Dispatchers.IO) {
            process.waitFor()
        }

        // On a nonzero exit the merged report is copied to System.err to show the cause, then the
        // call fails.
        if (result.await() != 0) {
            process.inputStream.transferTo(System.err)
            throw RuntimeException("ffprobe failed for the path $path")
        }

        // The sequence is forced by toList at the end. type holds the container name from the
        // latest Input line and picks the branch for every Stream line after it.
        sequence {
            var type: String? = null
            process.inputStream.reader().readLines().forEach { line ->
                val split = line.split("[,|:] ".toRegex())
                when {
                    // "Input #0, wav, from 'x.wav':" splits into "Input #0", "wav" and the rest,
                    // so type becomes "wav".
                    split[0].startsWith("Input ") -> type = split[1]
                    // Only audio Stream lines with exactly two leading spaces match, so a video
                    // stream such as cover art is skipped. A Stream line seen before any Input
                    // line leaves type null and ends in the unsupported-encoding exception.
                    split[0].startsWith("  Stream ") && split[1] == "Audio" -> {
                        yield(
                            when (type) {
                                "ogg" -> {
                                    // Takes the number before " Hz", so "44100 Hz" gives 44100; a
                                    // part without a leading integer throws NumberFormatException.
                                    val sampleRate = split[3].split(" ").first().toInt()
                                    val channels = when (split[4]) {
                                        "mono" -> Channels.MONO
                                        "stereo" -> Channels.STEREO
                                        else -> throw IllegalStateException("${split[4]} is not a supported channel count")
                                    }
                                    // For Ogg, the bit depth and both flags are fixed values, not
                                    // read from the line.
                                    AudioFormat(Encoding.OGG_VORBIS, channels, sampleRate, 32, false, true)
                                }
                                "wav" -> {
                                    val sampleRate = split[3].split(" ").first().toInt()
                                    // The WAV report gives a channel count instead of a layout
                                    // name; any count other than one or two throws.
                                    val channels = when (split[4]) {
                                        "1 channels" -> Channels.MONO
                                        "2 channels" -> Channels.STEREO
                                        else -> throw IllegalStateException("${split[4]} is not a supported channel count")
                                    }
                                    // Keeps the codec name before the first space, so "pcm_s16le
                                    // ([1][0][0][0] / 0x0001)" gives "pcm_s16le". Only unsigned
                                    // 8-bit and signed 16-, 24- and 32-bit PCM in either byte
                                    // order are accepted; any other codec, float PCM included,
                                    // throws.
                                    val audioCodec = split[2].split(" ").first()
                                    val signed: Boolean
                                    val bitDepthInt: Int
                                    val bigEndian: Boolean
                                    when (audioCodec) {
                                        "pcm_u8" -> {
                                            signed = false
                                            bitDepthInt = 8
                                            bigEndian = false
                                        }
                                        "pcm_s16le" -> {
                                            signed = true
                                            bitDepthInt = 16
                                            bigEndian = false
                                        }
                                        "pcm_s24le" -> {
                                            signed = true
                                            bitDepthInt = 24
                                            bigEndian = false
                                        }
                                        "pcm_s32le" -> {
                                            signed = true
                                            bitDepthInt = 32
                                            bigEndian = false
                                        }
                                        "pcm_s16be" -> {
                                            signed = true
                                            bitDepthInt = 16
                                            bigEndian = true
                                        }
                                        "pcm_s24be" -> {
                                            signed = true
                                            bitDepthInt = 24
                                            bigEndian = true
                                        }
                                        "pcm_s32be" -> {
                                            signed = true
                                            bitDepthInt = 32
                                            bigEndian = true
                                        }
                                        else -> throw IllegalStateException("$audioCodec is not a supported sample depth")
                                    }

                                    AudioFormat(
                                        encoding = Encoding.WAV,
                                        channels = channels,
                                        sampleRate = sampleRate,
                                        bitDepth = bitDepthInt,
                                        bigEndian = bigEndian,
                                        signedValues = signed,
                                    )
                                }
                                "mp3" -> {
                                    val sampleRate = split[3].split(" ").first().toInt()
                                    // Joint stereo still has two channels, so it maps to STEREO
                                    // like plain stereo.
                                    val channels = when (split[4]) {
                                        "mono" -> Channels.MONO
                                        "stereo" -> Channels.STEREO
                                        "joint stereo" -> Channels.STEREO
                                        else -> throw IllegalStateException("${split[4]} is not a supported channel count")
                                    }
                                    AudioFormat(Encoding.MP3, channels, sampleRate, 16, false, true)
                                }
                                "alaw", "mulaw" -> {
                                    // For G.711 only the sample rate is read from the report, and
                                    // channels are taken from configured.
                                    val sampleRate = split[3].split(" ").first().toInt()
                                    AudioFormat(
                                        encoding = if (type == "mulaw") Encoding.G711_ULAW else Encoding.G711_ALAW,
                                        channels = configured.channels,
                                        sampleRate = sampleRate,
                                        bitDepth = 8,
                                        bigEndian = true,
                                        signedValues = false,
                                    )
                                }
                                else -> throw IllegalStateException("$type is not a supported audio encoding")
                            }
                        )
                    }
                }
            }
        }.toList()
    }
}
