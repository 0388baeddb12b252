package com.bravetor.pack.audio

import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.deleteIfExists
import kotlin.io.path.inputStream
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** Device mode on the ALSA stand-in of stubs/alsa, which the build selects with ALSA_CONFIG_PATH. */
class DeviceTest {
    private val captureFile = Path.of("/tmp/alsa-capture.s16le.pcm")
    private val playbackFile = Path.of("/tmp/alsa-playback.s16le.pcm")

    @Test
    fun `--list-capture-devices prints the stand-in's device`() {
        // ALSA opens the stand-in for capture only while its infile exists.
        captureFile.writeBytes(ByteArray(0))
        val process = mainProcess("--list-capture-devices").redirectErrorStream(true).start()
        val printed = process.inputStream.reader().readText()
        assertEquals(0, process.waitFor(), printed)
        assertContains(printed.lines(), "null [default]")
    }

    @Test
    fun `a device capture of the reference passes, and the capture is played back`(@TempDir work: Path) {
        val references = work.resolve("references").createDirectory()
        melodyWav(references.resolve("a.wav"))
        ffmpeg("-i", "${references.resolve("a.wav")}", "-f", "s16le", "-ar", "44100", "-ac", "2", "$captureFile")
        playbackFile.deleteIfExists()

        TestServer(MODULE_DIR, "--references", "$references", "--output", "${work.resolve("output")}").use { server ->
            assertEquals(204, server.post("/capture/start", "/static/a.wav").statusCode())
            // The null device is not paced: a second captures the whole infile, then silence.
            Thread.sleep(1000)
            assertEquals("true", server.post("/capture/stop").body())
        }
        val reference = captureFile.readBytes()
        assertContentEquals(reference, playbackFile.inputStream().use { it.readNBytes(reference.size) })
    }
}
