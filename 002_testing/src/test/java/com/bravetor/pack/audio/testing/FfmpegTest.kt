/*
 * Checks chromaprint extraction on raw PCM made by ffmpeg: identical audio must give a print at
 * distance 0, and a different melody must give a ratio above 0.25.
 */
package com.bravetor.pack.audio.testing

import com.bravetor.pack.audio.testing.Ffmpeg.extractChromaprint
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer

class FfmpegTest {
    /** 12 s of raw s16le 44.1 kHz stereo: a stepped tone per channel, made by ffmpeg. */
    private fun melody(left: String, right: String): ByteArray {
        // The - output sends the raw samples to stdout. With -v error, stderr carries only errors.
        val process = ProcessBuilder(
            "ffmpeg", "-v", "error", "-f", "lavfi",
            "-i", "aevalsrc=sin(2*PI*t*($left))|sin(2*PI*t*($right)):s=44100:d=12",
            "-f", "s16le", "-ar", "44100", "-ac", "2", "-",
        ).start()
        // All of stdout is read before waitFor, so ffmpeg never stalls on a full pipe.
        return process.inputStream.readAllBytes().also { assertEquals(0, process.waitFor()) }
    }

    /**
     * Pcm.S16Le is brought into scope for extractChromaprint, which reads the samples from a
     * Buffer holding them.
     */
    private fun chromaprint(pcm: ByteArray): Chromaprint = runBlocking {
        with(Pcm.S16Le) { Buffer().apply { write(pcm) }.extractChromaprint().await() }
    }

    @Test
    fun `the same audio gives the same print, other audio a clearly higher ratio`() {
        val a = melody("220+110*mod(floor(t*4)\\,7)", "330+70*mod(floor(t*3)\\,5)")
        val b = melody("500+90*mod(floor(t*5)\\,6)", "260+50*mod(floor(t*2)\\,9)")
        val printA = chromaprint(a)

        assertTrue(printA.data.isNotEmpty())
        // copyOf gives a separate array with the same content, so the print must match exactly.
        assertEquals(0L, printA.distance(chromaprint(a.copyOf())))
        assertTrue(printA.ratio(chromaprint(b)) > 0.25, "ratio ${printA.ratio(chromaprint(b))}")
    }
}
