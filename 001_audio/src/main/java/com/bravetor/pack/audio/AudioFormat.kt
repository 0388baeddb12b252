/*
 * Holds a serializable audio format: a required encoding, with channel layout, sample rate, bit
 * depth, byte order and signedness optional, defaulting to null.
 */
package com.bravetor.pack.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioFormat(
    val encoding: Encoding,
    @Serializable(with = ChannelsSerializer::class)
    val channels: Channels? = null,
    val sampleRate: Int? = null,
    val bitDepth: Int? = null,
    val bigEndian: Boolean? = null,
    val signedValues: Boolean? = null
)
