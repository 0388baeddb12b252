/*
 * Resolves each relative path against a file base and a URL base, giving Reference entries that
 * keep the given format. Lookups scan the set, and each entry probes its audio format in the
 * background.
 */
package com.bravetor.pack.audio.references

import com.bravetor.pack.audio.AudioFormat
import com.bravetor.pack.audio.Ffmpeg
import java.nio.file.Path
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class ReferenceProvider(val baseFilePath: Path, val baseUrlPath: Path, references: Map<Path, ReferenceFormat>) {
    val references: Set<Reference> = references
        .map { Reference(baseFilePath.resolve(it.key), baseUrlPath.resolve(it.key), it.value) }
        .toSet()

    /**
     * Matches the resolved path, so baseFilePath/a.wav finds an entry and a.wav does not; with no
     * match, first() throws.
     */
    fun byPath(path: Path): Reference = references.first { it.path == path }
    fun byUrl(url: Path): Reference = references.first { it.url == url }

    data class Reference(val path: Path, val url: Path, val format: ReferenceFormat) {
        // Format probed by ffmpeg, started in the background on first access
        val detectedFormat: Deferred<AudioFormat> by lazy {
            // single() fails unless exactly one format comes back; that failure shows up when the
            // Deferred is awaited.
            GlobalScope.async { Ffmpeg.getFormat(path, format).single() }
        }
    }
}
