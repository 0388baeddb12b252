/*
 * Exposes two HTTP endpoints that run one audio capture test at a time. A POST to capture/start
 * takes a file path as its body, builds an AudioCaptureTest in a fresh numbered directory and
 * publishes it in a shared atomic reference. A POST to capture/stop clears that reference, ends
 * capture, awaits the report and answers with whether it passed. Start must come before stop.
 */
package com.bravetor.pack.audio

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.log
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.atomics.AtomicInt
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.fetchAndIncrement
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

/**
 * Pretty printing keeps logged reports readable, and allowing special floating values lets NaN or
 * infinite numbers in a report encode instead of throwing.
 */
val JSON = Json {
    prettyPrint = true
    allowSpecialFloatingPointValues = true
}

@OptIn(ExperimentalPathApi::class, ExperimentalAtomicApi::class)
public fun Application.configureCapture(
    capture: CaptureSource,
    playbackDeviceName: String?,
    outputDirectory: Path,
) {
    val playback = AudioPlayback(playbackDeviceName)
    // Holds the running test, or null when idle; start only fills it from null and stop empties
    // it.
    val currentTestRef: AtomicReference<AudioCaptureTest?> = AtomicReference(null)
    val currentTestIndex = AtomicInt(0)
    routing {
        route("capture") {
            post("start") {
                val requestedPath = Paths.get(call.receiveText())
                log.info("Requesting to capture playback of the file {}", requestedPath)
                val reference = referenceProvider.byUrl(requestedPath)
                while (true) {
                    val previousTest = currentTestRef.get()
                    require(previousTest == null) { "A test is already running" }
                    // fetchAndIncrement yields the old value, so the first test uses
                    // audio-capture-test-0 and the next uses audio-capture-test-1; a lost race
                    // still consumes an index.
                    val testPath = outputDirectory.resolve("audio-capture-test-${currentTestIndex.fetchAndIncrement()}")
                    // Leftover output from an earlier run with the same index is removed so the
                    // test starts with an empty directory.
                    if (Files.exists(testPath)) {
                        testPath.deleteRecursively()
                    }
                    val testDirectory = Files.createDirectories(testPath)
                    log.info("The output directory is $testDirectory")
                    val currentTest = AudioCaptureTest(capture, playback, reference, testDirectory)
                    if (currentTestRef.compareAndSet(previousTest, currentTest)) {
                        // Only the request that set the test starts it.
                        currentTest.execute(this@configureCapture)
                        currentTest.beginCapture()
                        call.response.status(HttpStatusCode.NoContent)
                        call.respond("")
                        break
                    }
                }
            }
            post("stop") {
                val currentTest = currentTestRef.getAndSet(null)
                checkNotNull(currentTest) { "No test is currently running" }
                currentTest.stopCapture()
                val report = currentTest.result.await()
                log.info("Test finished: {}", JSON.encodeToString(report))
                call.respond(report.passed)
            }
        }
    }
}
