/*
 * Runs the server end to end in TCP simulator mode, in its own JVM, started from the module
 * directory so that it picks up the shipped references script. A single class instance holds the
 * temp folders, the port and the server for all tests, and the tests run in a fixed order. The
 * server numbers each capture folder in start order, so the numbers passed to capture must match
 * that order: the empty capture of order 1 becomes test 0. The report test also relies on the
 * folders that the earlier tests left behind.
 */
package com.bravetor.pack.audio

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createDirectory
import kotlin.io.path.deleteExisting
import kotlin.io.path.fileSize
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/** Captures pushed over TCP in simulator mode, through the server started with the shipped script. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CaptureTest {
    private val references: Path = Files.createTempDirectory("references")
    private val output: Path = Files.createTempDirectory("output")
    /**
     * The port is only picked here; the server binds it later when it starts.
     */
    private val tcpPort = freePort()
    private val server: TestServer

    init {
        // a.wav is the reference that every capture is started with.
        melodyWav(references.resolve("a.wav"))
        // The doubled backslash reaches ffmpeg as \, which escapes the comma so the filter graph
        // does not read it as a filter separator.
        melodyWav(references.resolve("b.wav"), "500+90*mod(floor(t*5)\\,6)", "260+50*mod(floor(t*2)\\,9)")
        // gone.wav exists when the server starts and is deleted only in the order 5 test.
        Files.copy(references.resolve("a.wav"), references.resolve("gone.wav"))
        // A file that is not audio, used in order 5 as a reference that ffmpeg cannot decode.
        references.resolve("notes.txt").writeText("not audio")
        // The server's working folder is MODULE_DIR, so it reads that folder's
        // main.references.kts.
        server = TestServer(MODULE_DIR, "--references", "$references", "--output", "$output", "--tcp-audio-port", "$tcpPort")
    }

    @AfterAll
    fun stopServer() = server.close()

    /** Pushes [file] in real time as the device under test would, then stops once all of it was captured. */
    private fun capture(test: Int, file: String, vararg filter: String): String {
        // The reference is always a.wav, whatever file is pushed, so b.wav and the swapped audio
        // are compared against a.
        assertEquals(204, server.post("/capture/start", "/static/a.wav").statusCode())
        // -re pushes at the native rate, so the 12 s file takes about 12 s to send as raw 16-bit
        // 44.1 kHz stereo.
        ffmpeg("-re", "-i", "${references.resolve(file)}", *filter, "-f", "s16le", "-ar", "44100", "-ac", "2", "tcp://127.0.0.1:$tcpPort")
        val captured = output.resolve("audio-capture-test-$test/captured-audio.s16le.pcm")
        // Full size is 12 s × 44100 frames × 4 bytes = 2,116,800 bytes. The loop waits at most 100
        // × 100 ms = 10 s and goes on to stop even if that size is never reached.
        repeat(100) { if (captured.fileSize() < 12 * 44100 * 4) Thread.sleep(100) }
        // The stop response body is the verdict, true or false.
        return server.post("/capture/stop").body()
    }

    private fun chromaprint(test: Int) =
        Json.parseToJsonElement(output.resolve("audio-capture-test-$test/analysis.json").readText()).jsonObject["chromaprint"]!!.jsonObject

    @Test
    @Order(1)
    fun `wrong requests are refused and an empty capture fails`() {
        // Stopping with no capture running is refused.
        assertEquals(500, server.post("/capture/stop").statusCode())
        assertEquals(500, server.post("/capture/start", "/static/missing.wav").statusCode())
        assertEquals(204, server.post("/capture/start", "/static/a.wav").statusCode())
        // A second start while a capture runs is refused.
        assertEquals(500, server.post("/capture/start", "/static/a.wav").statusCode())
        // Stopping with nothing pushed gives a failed verdict; this empty run becomes capture 0.
        assertEquals("false", server.post("/capture/stop").body())
    }

    @Test
    @Order(2)
    fun `the reference's own audio passes with distance 0`() {
        assertEquals("true", capture(1, "a.wav"))
        assertEquals("0", chromaprint(1)["distance"]!!.jsonPrimitive.content)
    }

    @Test
    @Order(3)
    fun `swapped channels fail as a swap, other audio fails`() {
        // The pan filter swaps left and right, so the same melody arrives on the opposite
        // channels.
        assertEquals("false", capture(2, "a.wav", "-af", "pan=stereo|c0=c1|c1=c0"))
        assertEquals("true", chromaprint(2)["channelSwapDetected"]!!.jsonPrimitive.content)
        // A different melody fails too, but the swap flag must stay false.
        assertEquals("false", capture(3, "b.wav"))
        assertEquals("false", chromaprint(3)["channelSwapDetected"]!!.jsonPrimitive.content)
    }

    @Test
    @Order(4)
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    fun `the report shows the tests by number, and an error block for a broken one`() {
        // Test 10 repeats test 1; test 11 has no analysis.json yet, as while a test runs; test 12 has no files.
        for (copy in listOf(10, 11)) {
            // Folder 10 is a complete copy of test 1 and should be listed as passed.
            output.resolve("audio-capture-test-1").copyToRecursively(output.resolve("audio-capture-test-$copy"), followLinks = false)
        }
        output.resolve("audio-capture-test-11/analysis.json").deleteExisting()
        output.resolve("audio-capture-test-12").createDirectory()

        val html = server.get("/report").body()
        // Captures the pass class and the test number of each report entry that has a pass or fail
        // block.
        val entries = Regex("""<div class="(passed|failed)">\s*<h2>[^<]*audio-capture-test-(\d+)</h2>""").findAll(html)
            .map { it.groupValues[2] to it.groupValues[1] }.toList()
        // The entries are in numeric order, with 10 after 3 rather than after 1 as a text sort
        // would place it. The broken tests 11 and 12 get no passed or failed block.
        assertEquals(listOf("0" to "failed", "1" to "passed", "2" to "failed", "3" to "failed", "10" to "passed"), entries)
        // Ten svg elements in all for the five listed tests.
        assertEquals(10, Regex("<svg").findAll(html).count())
        // The report embeds the analysis JSON with its quotes escaped as HTML entities.
        assertContains(html, "&quot;channelSwapDetected&quot;: true")
        for (broken in listOf(11, 12)) {
            // Each broken folder is expected to show a pre block naming NoSuchFileException and
            // its own folder path.
            assertTrue(Regex("""<pre>[^<]*NoSuchFileException[^<]*audio-capture-test-$broken/""").containsMatchIn(html))
        }
    }

    @Test
    @Order(5)
    fun `a reference removed after the start, or one ffmpeg cannot read, fails the stop`() {
        // gone.wav was listed when the server started, so the start below is still accepted
        // although the file is gone.
        references.resolve("gone.wav").deleteExisting()
        for (reference in listOf("/static/gone.wav", "/static/notes.txt")) {
            assertEquals(204, server.post("/capture/start", reference).statusCode())
            // Both cases are accepted at start and then fail only at stop, with a 500 response.
            assertEquals(500, server.post("/capture/stop").statusCode())
        }
    }
}
