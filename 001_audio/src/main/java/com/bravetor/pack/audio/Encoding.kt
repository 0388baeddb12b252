package com.bravetor.pack.audio

import kotlinx.serialization.Serializable

/**
 * Audio sample encodings.
 */
@Serializable
enum class Encoding {
    /**
     * Entries are serialized by name, so renaming one breaks previously encoded data.
     */
    PCM, // Pulse Code Modulation
    WAV, // Wav Header + Pulse Code Modulation
    MP3, // MPEG Layer 3
    G711_ULAW,
    G711_ALAW,
    OGG_VORBIS;
}
