/*
 * Shared test helpers: they pick free ports, run ffmpeg and fail on a nonzero exit, generate 12 s
 * stereo melodies, and launch the application's main in a separate JVM. TestServer starts that JVM
 * with an address and a port, sends its output to a temp log, blocks its constructor until the
 * HTTP server answers, and sends requests with fixed timeouts. close kills the process and waits
 * for it to exit.
 */
package com.bravetor.pack.audio

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.fail

/** The directory of this module, which holds the shipped main.references.kts. */
val MODULE_DIR: Path = Path.of("").toAbsolutePath()

/**
 * Binding port 0 lets the OS pick a free port; the socket is closed before the number is returned.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** A JVM that runs Main with [args], on the tests' class path. */
fun mainProcess(vararg args: String): ProcessBuilder = ProcessBuilder(
    listOf(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"),
        "com.bravetor.pack.audio.ApplicationKt",
    ) + args
)

fun ffmpeg(vararg args: String) {
    // -v error limits output to errors and -y overwrites existing outputs. inheritIO shows
    // ffmpeg's errors in the test log.
    val process = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).inheritIO().start()
    // A nonzero exit fails the test, with the command line as the message.
    assertEquals(0, process.waitFor(), "ffmpeg ${args.joinToString(" ")}")
}

/** 12 s of stereo WAV, a stepped tone on each channel; see the lavfi aevalsrc filter. */
fun melodyWav(path: Path, left: String = "220+110*mod(floor(t*4)\\,7)", right: String = "330+70*mod(floor(t*3)\\,5)") = ffmpeg(
    "-f", "lavfi", "-i", "aevalsrc=sin(2*PI*t*($left))|sin(2*PI*t*($right)):s=44100:d=12",
    "-c:a", "pcm_s16le", path.toString(),
)

/** The server as a user starts it, in its own JVM, from [workDir]. */
class TestServer(workDir: Path, vararg args: String) : AutoCloseable {
    val port = freePort()
    private val log: Path = Files.createTempFile("server", ".log")
    // Property initialisers and init blocks run in text order, so port and log are set before the
    // process starts.
    private val process: Process = mainProcess("--address", "127.0.0.1", "--port", "$port", *args)
        .directory(workDir.toFile())
        .redirectErrorStream(true)
        .redirectOutput(log.toFile())
        .start()
    // The client must be set up before the init block below, which already sends requests through
    // it.
    private val client = HttpClient.newHttpClient()

    init {
        // Startup may take up to 120 s, for example while the references script is compiled.
        val deadline = System.nanoTime() + Duration.ofSeconds(120).toNanos()
        // Any HTTP response, whatever its status, counts as started; only a connection failure
        // keeps the loop waiting.
        while (runCatching { get("/") }.isFailure) {
            // If the JVM has died or the deadline has passed, the test fails and shows the server
            // log.
            if (!process.isAlive || System.nanoTime() > deadline) fail("The server did not start:\n${log.readText()}")
            Thread.sleep(250)
        }
    }

    // The 90 s timeout leaves time for a stop request that runs the analysis.
    private fun request(path: String) = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).timeout(Duration.ofSeconds(90))

    fun get(path: String): HttpResponse<String> = client.send(request(path).build(), HttpResponse.BodyHandlers.ofString())

    fun getBytes(path: String): ByteArray = client.send(request(path).build(), HttpResponse.BodyHandlers.ofByteArray()).body()

    fun post(path: String, body: String = ""): HttpResponse<String> =
        client.send(request(path).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())

    override fun close() {
        process.destroy()
        // Waiting for the exit keeps the next server in a test from overlapping this one.
        process.waitFor()
    }
}
