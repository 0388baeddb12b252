package com.bravetor.pack.audio

import kotlinx.serialization.Serializable

/**
 * Audio channels.
 */
@Serializable(with = ChannelsSerializer::class)
enum class Channels(val count: Int) {
    /**
     * count is the serialized form, so changing it breaks encoded data.
     */
    MONO(1),
    STEREO(2);

    /**
     * fromLabel accepts only lowercase "mono" or "stereo" and throws IllegalArgumentException
     * otherwise; fromCount throws NullPointerException for any count other than 1 or 2.
     */
    companion object {
        /**
         * Converts a label to its corresponding [Channels] value.
         *
         * @param label The label of the channels: "mono" or "stereo".
         * @return The corresponding [Channels] value.
         */
        fun fromLabel(label: String): Channels = when (label) {
            "mono" -> MONO
            "stereo" -> STEREO
            else -> throw IllegalArgumentException("$label is not a valid value for ${this::class.qualifiedName}")
        }

        /**
         * Converts a count to its corresponding [Channels] value.
         *
         * @param count The count of the channels: 1 (mono) or 2 (stereo).
         * @return The corresponding [Channels] value.
         */
        fun fromCount(count: Int): Channels = Channels.entries.find { it.count == count }!!
    }
}
