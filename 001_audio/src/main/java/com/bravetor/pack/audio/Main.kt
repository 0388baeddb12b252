/*
 * Parses command-line options and runs an HTTP server for audio capture, reference audio and
 * reports. When run, it builds the reference list from a script and stores the resulting provider
 * in shared state before the server starts. It then picks one capture source: a TCP receiver of
 * raw PCM started on a background coroutine, or a named capture device. Netty then serves JSON
 * responses plus static, capture and reporting routes until it stops.
 */
package com.bravetor.pack.audio

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.eagerOption
import com.github.ajalt.clikt.parameters.options.help
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.bravetor.pack.audio.references.ReferenceListBuilder
import com.bravetor.pack.audio.references.ReferenceProvider
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.nio.file.Path
import java.nio.file.Paths

class Main : CliktCommand() {
    val bindAddress: String by option("--address", "-a").default("0.0.0.0").help("IP address on which to bind")
    val bindPort: Int by option("--port", "-p").int().default(8080).help("TCP port to bind")
    val captureDevice: String? by option(
        "--capture-device",
        "-C"
    ).help("Audio capture device to use")
    val playbackDevice: String? by option("--playback-device", "-P").help("Audio playback device to use")
    /**
     * When set, run uses TCP capture and captureDevice is ignored.
     */
    val tcpAudioPort: Int? by option(
            "--tcp-audio-port",
            "-T"
        ).int()
            .help("TCP port for receiving raw PCM audio from the mock (simulator mode); disables capture device")

    val referenceFiles: Path by option("--references", "-r").path(canBeFile = false, canBeDir = true).required().help("Directory containing reference audio files to serve")

    /**
     * mustExist = false lets the output directory be absent at startup.
     */
    val outputDirectory: Path by option("--output", "-o").path(mustExist = false, canBeFile = false, canBeDir = true).required().help("Path to the output directory")

    init {
        // Eager options run during parsing, before the required-option check, so listing devices
        // works without -r or -o; PrintMessage prints the names one per line and ends the command.
        eagerOption("--list-capture-devices") {
            throw PrintMessage(AudioCapture.listCaptureDevices().joinToString("\n") { it.name })
        }
    }

    override fun run() {
        // The script path is resolved against the working directory, not the references directory.
        val references = ReferenceListBuilder(referenceFiles).fromScript(Paths.get("main.references.kts"))
        referenceProvider = ReferenceProvider(
            referenceFiles,
            Paths.get(REFERENCES_URL_PATH),
            references
        )
        val capture: CaptureSource = if (tcpAudioPort != null) {
            // The !! is needed because a delegated property cannot be smart-cast after the null
            // check.
            val tcpCapture = TcpAudioCapture(tcpAudioPort!!)
            // The receive loop runs in GlobalScope on the IO dispatcher, so it is not cancelled
            // with the server.
            GlobalScope.launch(Dispatchers.IO) { tcpCapture.run() }
            tcpCapture
        } else {
            AudioCapture(captureDevice)
        }
        // wait = true blocks run until the server stops.
        embeddedServer(Netty, bindPort, bindAddress) {
            install(ContentNegotiation) {
                json(Json { prettyPrint = true })
            }
            configureStaticResources()
            configureCapture(capture, playbackDevice, outputDirectory)
            configureReporting(outputDirectory)
        }.start(wait = true)
    }
}
