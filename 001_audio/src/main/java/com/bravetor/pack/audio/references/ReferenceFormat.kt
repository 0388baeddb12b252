package com.bravetor.pack.audio.references

import com.bravetor.pack.audio.Channels
import com.bravetor.pack.audio.Encoding

/**
 * Reference format
 *
 */
data class ReferenceFormat(

    /**
     * Encoding of the references
     */
    val encoding: Encoding? = null,

    /**
     * Sample rate
     */
    val sampleRate: Int? = null,

    /**
     * Bit depth
     */
    val bitDepth: Int? = null,

    /**
     * Channels
     */
    val channels: Channels? = null,

    /**
     * Endianness
     */
    val endianness: Endianness? = null,

    /**
     * Signedness
     */
    val signedness: Signedness? = null,

    // Flags
    /**
     * Exclude from the generated list?
     */
    val excluded: Boolean = false,
) {

    /**
     * Endianness
     */
    enum class Endianness {
        /**
         * A null in any ReferenceFormat field means the script never set it; these values exist
         * only once set explicitly.
         */
        BIG_ENDIAN,
        LITTLE_ENDIAN
    }

    /**
     * Signedness between signed & unsigned
     */
    enum class Signedness {
        /**
         * Describes how sample values are stored; stays null unless the script calls signedness().
         */
        UNSIGNED,
        SIGNED
    }

}
