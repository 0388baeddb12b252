/*
 * Each call appends the given byte array to the end of one file.
 */
package com.bravetor.pack.audio

import java.nio.file.Path
import kotlin.io.path.appendBytes

class ReferenceChromaprintAppender(private val file: Path) {
    suspend operator fun invoke(bytes: ByteArray) {
        file.appendBytes(bytes)
    }
}
