/*
 * Serves reference audio files from disk under their base URL path, answers the root with an empty
 * 204, and lists each reference URL with its detected format.
 */
package com.bravetor.pack.audio

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.http.content.staticFiles
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

fun Application.configureStaticResources() {
    routing {
        // Invariant separators keep the URL prefix slash-separated whatever the platform's path
        // separator.
        staticFiles(referenceProvider.baseUrlPath.invariantSeparatorsPathString, referenceProvider.baseFilePath.toFile())
        get("/") {
            call.respond(HttpStatusCode.NoContent)
        }
        // Lists every reference's URL with its detected audio format.
        get("/files") {
            val files: List<Pair<Path, AudioFormat>> = referenceProvider.references.map { reference ->
                this@configureStaticResources.async {
                    reference.path to reference.detectedFormat.await()
                }
            }.awaitAll()
            // If two paths give the same URL string, toMap keeps the later format.
            val formats: Map<String, AudioFormat> = files.asSequence().map { (path, format) ->
                referenceProvider.byPath(path).url.invariantSeparatorsPathString to format
            }.toMap()
            call.respond(formats)
        }
    }
}
