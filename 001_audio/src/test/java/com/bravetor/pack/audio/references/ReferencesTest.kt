/*
 * Tests reference discovery from a main.references.kts script, both directly through
 * ReferenceListBuilder and through a running server's /static and /files endpoints. The first test
 * checks glob matching, inherited formats, exclude and the refusal to nest under a file. The
 * second builds one reference per encoding with ffmpeg and checks the formats the server reports
 * for them.
 */
package com.bravetor.pack.audio.references

import com.bravetor.pack.audio.TestServer
import com.bravetor.pack.audio.ffmpeg
import com.bravetor.pack.audio.freePort
import com.bravetor.pack.audio.melodyWav
import java.nio.file.NotDirectoryException
import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

class ReferencesTest {
    @Test
    fun `a glob matches direct children, which keep the parent's format of their first match, and exclude and folders drop out`(
        @TempDir references: Path,
        @TempDir scripts: Path,
    ) {
        // Three top-level files, plus d.wav in a subfolder that the glob must not reach.
        for (name in listOf("a.wav", "b.wav", "c.wav")) references.resolve(name).createFile()
        references.resolve("sub").createDirectory().resolve("d.wav").createFile()
        val script = scripts.resolve("main.references.kts")
        // a.wav is matched before sampleRate(8000), so it keeps the default format. The * pattern
        // then gives b.wav the 8000 rate but cannot change a.wav's first match. c.wav is dropped
        // by exclude.
        script.writeText(
            """
            "a.wav" {}
            sampleRate(8000)
            "*" {}
            "c.wav" { exclude() }
            """.trimIndent()
        )

        assertEquals(
            mapOf(Path.of("a.wav") to ReferenceFormat(), Path.of("b.wav") to ReferenceFormat(sampleRate = 8000)),
            ReferenceListBuilder(references).fromScript(script),
        )
        // A pattern nested under a.wav treats that file as a folder, which is expected to fail
        // with NotDirectoryException.
        script.writeText(""""a.wav" { "*" {} }""")
        assertFailsWith<NotDirectoryException> { ReferenceListBuilder(references).fromScript(script) }
    }

    @Test
    fun `the server serves each reference and lists its format`(@TempDir work: Path) {
        val references = work.resolve("references").createDirectory()
        val wav = references.resolve("a.wav")
        melodyWav(wav)
        ffmpeg("-i", "$wav", "${references.resolve("a.mp3")}")
        ffmpeg("-f", "lavfi", "-i", "color=s=16x16", "-frames:v", "1", "${work.resolve("cover.png")}")
        // An MP3 with an attached cover picture stream must still be listed with its audio format.
        ffmpeg("-i", "$wav", "-i", "${work.resolve("cover.png")}", "-map", "0", "-map", "1", "-disposition:v", "attached_pic", "${references.resolve("cover.mp3")}")
        ffmpeg("-i", "$wav", "-c:a", "libvorbis", "${references.resolve("a.ogg")}")
        // Raw samples have no header, so the script has to declare their whole format.
        ffmpeg("-i", "$wav", "-f", "s16le", "${references.resolve("a.pcm")}")
        ffmpeg("-i", "$wav", "-f", "alaw", "-ar", "8000", "-ac", "1", "${references.resolve("a.alaw")}")
        ffmpeg("-i", "$wav", "-f", "mulaw", "-ar", "8000", "-ac", "1", "${references.resolve("a.ulaw")}")
        // The script goes into the server's working folder, which is work here.
        work.resolve("main.references.kts").writeText(
            """
            "*" {}
            "a.pcm" {
                encoding(Encoding.PCM); sampleRate(44100); bitDepth(16); channels(Channels.STEREO)
                endianness(Endianness.LITTLE_ENDIAN); signedness(Signedness.SIGNED)
            }
            "a.alaw" { encoding(Encoding.G711_ALAW); sampleRate(8000); channels(Channels.MONO) }
            "a.ulaw" { encoding(Encoding.G711_ULAW); sampleRate(8000); channels(Channels.MONO) }
            """.trimIndent()
        )

        TestServer(work, "--references", "$references", "--output", "${work.resolve("output")}", "--tcp-audio-port", "${freePort()}").use { server ->
            assertEquals(204, server.get("/").statusCode())
            // The reference is served byte for byte unchanged.
            assertContentEquals(wav.readBytes(), server.getBytes("/static/a.wav"))
            val stereo16 = """"channels": 2, "sampleRate": 44100, "bitDepth": 16, "bigEndian": false, "signedValues": true"""
            // G.711 references are expected to be listed as 8-bit, unsigned and big-endian.
            val g711 = """"channels": 1, "sampleRate": 8000, "bitDepth": 8, "bigEndian": true, "signedValues": false"""
            val expected = """{
                "/static/a.wav": {"encoding": "WAV", $stereo16},
                "/static/a.mp3": {"encoding": "MP3", $stereo16},
                "/static/cover.mp3": {"encoding": "MP3", $stereo16},
                "/static/a.ogg": {"encoding": "OGG_VORBIS", "channels": 2, "sampleRate": 44100, "bitDepth": 32, "bigEndian": false, "signedValues": true},
                "/static/a.pcm": {"encoding": "PCM", $stereo16},
                "/static/a.alaw": {"encoding": "G711_ALAW", $g711},
                "/static/a.ulaw": {"encoding": "G711_ULAW", $g711}
            }"""
            // Comparing parsed JSON makes key order and whitespace irrelevant.
            assertEquals(Json.parseToJsonElement(expected), Json.parseToJsonElement(server.get("/files").body()))
        }
    }
}
