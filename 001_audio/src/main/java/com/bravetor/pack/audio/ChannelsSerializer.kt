/*
 * Serializes a Channels value as its channel count integer, such as STEREO as 2, and decodes by
 * finding the enum entry whose count matches.
 */
package com.bravetor.pack.audio

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for the [Channels] enum.
 */
object ChannelsSerializer : KSerializer<Channels> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        Channels::class.qualifiedName!!,
        PrimitiveKind.INT
    )

    override fun serialize(encoder: Encoder, value: Channels) =
        encoder.encodeInt(value.count)

    /**
     * A count matching no entry, such as 3, makes fromCount's non-null assertion throw a
     * NullPointerException.
     */
    override fun deserialize(decoder: Decoder) =
        Channels.fromCount(decoder.decodeInt())
}
