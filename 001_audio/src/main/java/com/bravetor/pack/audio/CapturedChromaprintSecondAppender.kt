package com.bravetor.pack.audio

import java.nio.file.Path
import kotlin.io.path.appendBytes

/**
 * Appends a ByteArray to a captured chromaprint file.
 */
class CapturedChromaprintSecondAppender(private val path: Path) {

    /**
     * Appends the given [ByteArray] to the file represented by the [Path] contained by this object.
     * @param bytes bytes to append
     */
    suspend operator fun invoke(bytes: ByteArray) {
        // Each call adds to the existing content, so bytes accumulate across calls.
        path.appendBytes(bytes)
    }
}
