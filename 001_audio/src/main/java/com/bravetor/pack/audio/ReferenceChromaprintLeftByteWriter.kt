/*
 * Adds one byte per call to the end of a single fixed file.
 */
package com.bravetor.pack.audio

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class ReferenceChromaprintLeftByteWriter(private val referenceAudioChromaprintLeftChannelFile: Path) {
    suspend operator fun invoke(value: Byte) {
        // Since APPEND is given without CREATE, a missing file makes this throw.
        Files.write(referenceAudioChromaprintLeftChannelFile, byteArrayOf(value), StandardOpenOption.APPEND)
    }
}
