/*
 * Checks the analysis rules through small direct cases: chromaprint comparison with padding, the
 * report's JSON pass flags and validation, the ffmpeg raw-format arguments built from a
 * ReferenceFormat, draining of a child process's error pipe, and parsing of ffmpeg astats log
 * lines. Each test builds its own inputs and shares no state with the others.
 */
package com.bravetor.pack.audio

import com.bravetor.pack.audio.references.ReferenceFormat
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AnalysisRulesTest {
    /**
     * Wraps the given values as an already completed deferred Flow of bytes; each Int is cut to a
     * byte, so 0xFF becomes -1.
     */
    private fun print(vararg bytes: Int) = CompletableDeferred(bytes.map { it.toByte() }.asFlow())

    @Test
    fun `chromaprint comparison pads the shorter print with zeros`() = runBlocking {
        // The first two prints are one byte and the last two are two bytes. The expected numbers
        // fit padding 0x0F to 0x0F 0x00: the second byte then differs from 0xFF in all 8 bits, and
        // two such pairs give distance 16 out of 2 × 2 × 8 = 32 compared bits.
        val padded = ChromaprintComparison(print(0x0F), print(0x0F), print(0x0F, 0xFF), print(0x0F, 0xFF))(this)
        assertEquals(AnalysisReport.Chromaprint(distance = 16, length = 32), padded)
    }

    @Test
    fun `a report with a channel swap is written as failed, and its ratio is recomputed when read`() {
        // Distance 1 over length 100 is a ratio of 0.01, so only the swap flag can make this
        // report fail.
        val report = AnalysisReport(Path.of("/a.wav"), AnalysisReport.Chromaprint(1, 100, channelSwapDetected = true))
        val json = JSON.encodeToJsonElement(AnalysisReport.serializer(), report).jsonObject
        // The top-level passed flag and the chromaprint passed flag are both expected to be false
        // despite the small ratio.
        assertEquals(false, json["passed"]!!.jsonPrimitive.boolean)
        assertEquals(false, json["chromaprint"]!!.jsonObject["passed"]!!.jsonPrimitive.boolean)

        // The plain text replace relies on JSON printing "ratio": 0.01 with a space after the
        // colon. Decoding still gives the original report, so the stored ratio is ignored and
        // recomputed from distance and length.
        val edited = JSON.encodeToString(AnalysisReport.serializer(), report).replace("\"ratio\": 0.01", "\"ratio\": 0.9")
        assertEquals(report, JSON.decodeFromString(AnalysisReport.serializer(), edited))
        assertFailsWith<IllegalArgumentException> {
            // A distance of 101 over a length of 100 is expected to be refused when the report is
            // read.
            JSON.decodeFromString(AnalysisReport.serializer(), edited.replace("\"distance\": 1", "\"distance\": 101"))
        }
    }

    @Test
    fun `raw format arguments name the sample format, with no endianness at 8 bits`() {
        val pcm = ReferenceFormat(
            Encoding.PCM, 48000, 24, Channels.MONO, ReferenceFormat.Endianness.BIG_ENDIAN, ReferenceFormat.Signedness.SIGNED,
        )
        // The format name is built as signedness, bit depth and endianness: s, 24, be.
        assertEquals(listOf("-f", "s24be", "-ar", "48000", "-ac", "1"), Ffmpeg.getFormatArgs(pcm))
        val u8 = pcm.copy(bitDepth = 8, signedness = ReferenceFormat.Signedness.UNSIGNED, channels = Channels.STEREO)
        // At 8 bits the endianness suffix is left out, giving u8 rather than u8be.
        assertEquals(listOf("-f", "u8", "-ar", "48000", "-ac", "2"), Ffmpeg.getFormatArgs(u8))
        // µ-law is expected to map to the mulaw format, with the channel count given as -ch_layout
        // mono instead of -ac.
        assertEquals(listOf("-f", "mulaw", "-ar", "8000", "-ch_layout", "mono"),
            Ffmpeg.getFormatArgs(ReferenceFormat(Encoding.G711_ULAW, 8000, channels = Channels.MONO)))
        // Raw PCM with no channel count is expected to be rejected.
        assertFailsWith<IllegalArgumentException> { Ffmpeg.getFormatArgs(pcm.copy(channels = null)) }
        // A WAV reference is expected to need no format arguments at all.
        assertEquals(emptyList(), Ffmpeg.getFormatArgs(ReferenceFormat(Encoding.WAV)))
    }

    @Test
    fun `a process that fills its error pipe is not blocked while its exit value is awaited`() {
        // One million bytes on stderr is more than a pipe normally buffers, so the child would
        // block on writing if nothing drained its error stream.
        val process = ProcessBuilder("sh", "-c", "head -c 1000000 /dev/zero >&2").start()
        // The test expects printErrorOnFailure to keep reading stderr without blocking the caller,
        // so that waitFor below returns within the timeout.
        ProcessFlows(process).printErrorOnFailure()
        assertTrue(process.waitFor(30, TimeUnit.SECONDS))
    }

    @Test
    fun `astats keeps each channel's values and drops lines of other filters`() = runBlocking {
        val astats = Astats()
        // Per the expected map, the DC offset line before the first Channel line is dropped. The
        // silenceremove line is ignored because only astats lines count. Values stay strings, so
        // -nan is kept as it is.
        listOf(
            "[Parsed_astats_0 @ 0x1] DC offset: 0.5",
            "[Parsed_astats_0 @ 0x1] Channel: 1",
            "[Parsed_astats_0 @ 0x1] DC offset: 0.000012",
            "[Parsed_astats_0 @ 0x1] RMS level dB: -nan",
            "[Parsed_silenceremove_0 @ 0x2] DC offset: 9",
            "[Parsed_astats_0 @ 0x1] Channel: 2",
            "[Parsed_astats_0 @ 0x1] RMS level dB: -20.5",
            "[Parsed_astats_0 @ 0x1] Overall",
            "[Parsed_astats_0 @ 0x1] Number of samples: 10",
        ).forEach { astats.emit(it) }
        // The block after the Overall line is keyed by Astats.OVERALL, and a later value for the
        // same key in a channel replaces nothing from other channels.
        assertEquals(
            mapOf(
                "1" to mapOf("DC offset" to "0.000012", "RMS level dB" to "-nan"),
                "2" to mapOf("RMS level dB" to "-20.5"),
                Astats.OVERALL to mapOf("Number of samples" to "10"),
            ),
            astats.stats,
        )
    }
}
