/*
 * Adds one byte per call to the end of a single fixed file.
 */
package com.bravetor.pack.audio

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class ReferenceChromaprintRightByteWriter(private val referenceAudioChromaprintRightChannelFile: Path) {
    suspend operator fun invoke(value: Byte) {
        // Since APPEND is given without CREATE, a missing file makes this throw.
        Files.write(referenceAudioChromaprintRightChannelFile, byteArrayOf(value), StandardOpenOption.APPEND)
    }
}
