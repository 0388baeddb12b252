/*
 * Adds one byte per call to the end of a single fixed file.
 */
package com.bravetor.pack.audio

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class CapturedChromaprintRightByteWriter(private val capturedAudioChromaprintRightChannelFile: Path) {
    suspend operator fun invoke(value: Byte) {
        // Since APPEND is given without CREATE, a missing file makes this throw.
        Files.write(capturedAudioChromaprintRightChannelFile, byteArrayOf(value), StandardOpenOption.APPEND)
    }
}
